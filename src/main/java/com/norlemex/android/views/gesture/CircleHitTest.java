package com.norlemex.android.views.gesture;

public class CircleHitTest{
    public static boolean isWithinRadius(float circleX, float circleY, float circleRadius,
                                         float touchX, float touchY, float touchTolerance) {
        // True when the touch, shifted by touchTolerance on both axes, lies strictly within
        // circleRadius.
        return Math.sqrt(((circleX-touchX+touchTolerance) * (circleX-touchX+touchTolerance)) + ((circleY-touchY+touchTolerance) * (circleY-touchY+touchTolerance))) < circleRadius;
    }
}
