package smit.app.lib;

public class SmitConstant {
    /**
     * The id this SDK gives its tasks at the serial service; the service answers under it.
     */
    public static final String packageName = "smit.app.lib";
}
