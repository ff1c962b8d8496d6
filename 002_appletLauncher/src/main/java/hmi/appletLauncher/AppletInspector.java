package hmi.appletLauncher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the applet tag of a device's page: code, archive, codebase and parameters.
 */
public class AppletInspector {

    /**
     * With a lazy match and DOTALL, the first applet tag spans lines and ends at the first closing
     * tag after it.
     */
    private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * Values may be in double quotes, in single quotes or bare; an attribute without a value is
     * skipped.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

    private final URL page;
    private AppletStarterStub stub;
    private String code;
    private String archive;
    private URL jarURL;

    public AppletInspector(URL page) {
        this.page = page;
    }

    /**
     * Loads the page and reads its first applet tag.
     *
     * @param timeout connect and read timeout in milliseconds
     */
    public void inspect(int timeout) throws IOException {
        URLConnection connection = page.openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        String html;
        try (InputStream in = connection.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher applet = APPLET.matcher(html);
        if (!applet.find()) {
            throw new IOException("No applet found on " + page);
        }
        Map<String, String> attributes = attributes(applet.group(1));
        code = attributes.get("code");
        // Only the first of a comma-separated list is used, e.g. "a.jar, b.jar" gives a.jar.
        archive = attributes.getOrDefault("archive", "").split(",")[0].trim();
        if (code == null || archive.isEmpty()) {
            throw new IOException("Applet without code or archive on " + page);
        }
        // Turns a file-style code into a class name, e.g. pkg/Main.class gives pkg.Main.
        code = code.replaceFirst("\\.class$", "").replace('/', '.');
        String codebase = attributes.getOrDefault("codebase", ".");
        stub = new AppletStarterStub(page, new URL(page, codebase.endsWith("/") ? codebase : codebase + "/"));
        jarURL = new URL(stub.getCodeBase(), archive);
        Matcher param = PARAM.matcher(applet.group(2));
        while (param.find()) {
            Map<String, String> p = attributes(param.group(1));
            if (p.containsKey("name")) {
                // A param without a name is skipped and one without a value gets the empty string.
                // For a repeated name, the last one wins.
                stub.addParameter(p.get("name"), p.getOrDefault("value", ""));
            }
        }
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(tag);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            // Names are lower-cased so CODE and code match; for a repeated attribute the last
            // value wins.
            attributes.put(m.group(1).toLowerCase(Locale.ROOT), value);
        }
        return attributes;
    }

    /**
     * @return the Class-Path of the jar's manifest, or null
     */
    public static String getManifestClasspath(URL jar) throws IOException {
        try (JarInputStream in = new JarInputStream(jar.openStream())) {
            Manifest manifest = in.getManifest();
            return manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
        }
    }

    public URL getJarURL() {
        return jarURL;
    }

    /**
     * @return the first archive of the tag, as written there
     */
    public String getArchive() {
        return archive;
    }

    /**
     * @return the applet's class name
     */
    public String getCode() {
        return code;
    }

    /**
     * @return the page's URL
     */
    public URL getBaseURL() {
        return page;
    }

    public AppletStarterStub getAppletStub() {
        return stub;
    }
}
