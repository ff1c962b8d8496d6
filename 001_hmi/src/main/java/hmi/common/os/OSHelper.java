package hmi.common.os;

/**
 * Tells which operating system the program runs on.
 */
public final class OSHelper {

    /**
     * Read once at class load. A missing property gives "", so both checks are false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    private OSHelper() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMacOs() {
        return OS_NAME.startsWith("mac");
    }
}
