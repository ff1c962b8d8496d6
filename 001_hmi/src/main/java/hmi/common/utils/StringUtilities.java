package hmi.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtilities {

    /**
     * For example, a "b c" d splits into [a, "b c", d]. An unclosed quote matches nothing special,
     * so "b c gives ["b, c]. An empty string gives an empty array.
     */
    private static final Pattern BLANK_SEPARATED_KEEP_QUOTED = Pattern.compile("\"[^\"]*\"|\\S+");

    private StringUtilities() {
    }

    /**
     * Builds an HTML text of the lines; a line starting with '!' is shown as a warning.
     */
    public static String toHtmlString(final List<String> lines) {
        final StringBuilder sb = new StringBuilder("<html>");
        for (final String line : lines) {
            // The text is escaped before the tags are added, so a line's own <, > and & show as
            // text. For example, "!a<b" becomes <b><font color="red">a&lt;b</font></b><br>.
            final String text = escape(line.startsWith("!") ? line.substring(1) : line).replace("\n", "<br>");
            sb.append(line.startsWith("!") ? "<b><font color=\"red\">" + text + "</font></b>" : text).append("<br>");
        }
        // Every line ends in <br>, and an empty list gives "<html></html>".
        return sb.append("</html>").toString();
    }

    private static String escape(final String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Splits at blanks; a part in double quotes stays one element, quotes included.
     */
    public static String[] splitBlanksKeepQuoted(final String s) {
        final List<String> parts = new ArrayList<>();
        final Matcher m = BLANK_SEPARATED_KEEP_QUOTED.matcher(s);
        while (m.find()) {
            parts.add(m.group());
        }
        return parts.toArray(new String[0]);
    }

    /**
     * @return the string in double quotes if it has blanks and is not quoted yet, else the string itself
     */
    public static String getQuotedStringIfHasBlanks(final String s) {
        // Only a space counts as a blank, and only a leading quote counts as already quoted.
        return s.contains(" ") && !s.startsWith("\"") ? "\"" + s + "\"" : s;
    }
}
