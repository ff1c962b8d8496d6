package hmi.apps.deviceBrowser.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Device name and software version of a cached GUI jar, read from its name
 * {@code <device>_<software>__<length>.jar}.
 */
public class Version {

    /**
     * For example, "ABC_1.2.3__4096.jar" gives device "ABC" and software "1.2.3". The device part
     * has no '_', and the greedy software part runs to the last "__".
     */
    private static final Pattern FILE_NAME = Pattern.compile("([^_]+)_(.+)__\\d+\\.jar");

    private final String deviceName;
    private final String software;

    private Version(final String deviceName, final String software) {
        this.deviceName = deviceName;
        this.software = software;
    }

    /**
     * @return the version read from the jar's file name, or null if the name is not of that form
     */
    public static Version createFromFileName(final String fileName) {
        final Matcher m = FILE_NAME.matcher(fileName);
        // matches() requires the whole name to fit the pattern, not just a prefix.
        return m.matches() ? new Version(m.group(1), m.group(2)) : null;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getSoftware() {
        return software;
    }
}
