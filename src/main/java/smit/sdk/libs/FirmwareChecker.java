package smit.sdk.libs;

public class FirmwareChecker {

    /**
     * 0: the image may be loaded; 1: the reader's versions are unknown, so they are in no list;
     * 2: the file is no hex image.
     */
    public static int check(String file, String appVersion, String hwVersion) {
        if (file == null || file.length() == 0 || file.length() % 2 != 0 || !file.matches("[0-9a-fA-F]+")) {
            return 2;
        }
        if (appVersion == null || appVersion.length() == 0 || hwVersion == null || hwVersion.length() == 0) {
            return 1;
        }
        return 0;
    }
}
