package hmi.brandlabeling.base;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Brand defaults: the values the program reads by key. The brand's concrete subclass names them;
 * the program installs it with {@link #install(AbstractCompanyDefaults)}.
 */
public abstract class AbstractCompanyDefaults {

    private static final Pattern TOKEN = Pattern.compile("\\$[A-Z0-9_]+");

    /**
     * One brand per program. Before install, every lookup returns its default.
     */
    private static AbstractCompanyDefaults installed;

    /** @return the brand's values by key */
    protected abstract Map<String, Object> values();

    public static void install(final AbstractCompanyDefaults defaults) {
        installed = defaults;
    }

    public static Object getOEMObject(final String key) {
        return getOEMObject(key, null);
    }

    public static Object getOEMObject(final String key, final Object defaultValue) {
        // A missing key and a null value both give the default.
        final Object value = installed == null ? null : installed.values().get(key);
        return value == null ? defaultValue : value;
    }

    public static String getString(final String key) {
        return getString(key, null);
    }

    public static String getString(final String key, final String defaultValue) {
        final Object value = getOEMObject(key, defaultValue);
        // A non-String value comes back as its toString, and a null default gives null.
        return value == null ? null : value.toString();
    }

    public static boolean getBoolean(final String key, final boolean defaultValue) {
        // Any value other than "true", in any case, reads as false.
        return Boolean.parseBoolean(getString(key, Boolean.toString(defaultValue)));
    }

    /**
     * Replaces each $NAME token of the text by the brand's value for $NAME; unknown tokens stay.
     */
    public static String replaceTokens(final String text) {
        final Matcher m = TOKEN.matcher(text);
        final StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // The key is looked up with its '$', so "$DEVICE_BROWSER help" gives "Device Browser
            // help", and an unknown token replaces itself. quoteReplacement keeps '$' and '\' in a
            // value literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(getString(m.group(), m.group())));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
