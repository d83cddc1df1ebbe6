package com.norlemex.android.views.gesture;

public class CircleHitTest{
    public static boolean isWithinRadius(float circleX, float circleY, float circleRadius,
                                         float touchX, float touchY, float touchTolerance) {
        // True when the touch lies strictly within circleRadius enlarged by
        // touchTolerance.
        return Math.sqrt(((circleX-touchX) * (circleX-touchX)) + ((circleY-touchY) * (circleY-touchY))) < circleRadius + touchTolerance;
    }
}
