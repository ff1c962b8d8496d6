package hmi.brandlabeling.oem;

import hmi.brandlabeling.base.AbstractCompanyDefaults;

import java.util.Map;

/**
 * The brand's defaults, installed by the program at its start.
 */
public class CompanyDefaults extends AbstractCompanyDefaults {

    /**
     * Map.ofEntries is immutable and throws at class load on a duplicate key or a null value.
     * "$DEVICE_BROWSER" keeps its '$' because replaceTokens looks tokens up with it. The parser
     * entry names Version by its full class name, so renaming that class means changing this
     * string.
     */
    private static final Map<String, Object> VALUES = Map.ofEntries(
            Map.entry("DEVICE_BROWSER_GLOBAL_TITLE", "Device Browser"),
            Map.entry("$DEVICE_BROWSER", "Device Browser"),
            Map.entry("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_NAME", "/icon/app/deviceBrowser"),
            Map.entry("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_EXT", ".png"),
            Map.entry("DEVICE_BROWSER_PV_E3_REG_EXP", "(HiOS|HiSecOS)-.*"),
            Map.entry("DEVICE_BROWSER_E3_V33_REG_EXP", "HiSecOS-03\\.3\\..*"),
            Map.entry("DEVICE_BROWSER_PIV_REG_EXP", "(L2B|L2E|L2P|L3E|L3P)-.*"),
            Map.entry("DEFAULT_LOGIN_PASSWORDS_PV", new String[] {"private"}),
            Map.entry("DEFAULT_LOGIN_PASSWORDS_PIV", new String[] {"private"}),
            Map.entry("DEVICE_BROWSER_APPLET_CERT_SUBJECTS", new String[] {"HMI Networks"}),
            Map.entry("DEVICE_BROWSER_GLOBAL_APPLET_SIGNATURE", new byte[0][]),
            Map.entry("DEVICE_BROWSER_DEVICE_SOFTWARE_VERSION_PARSER", "hmi.apps.deviceBrowser.model.Version"));

    @Override
    protected Map<String, Object> values() {
        return VALUES;
    }
}
