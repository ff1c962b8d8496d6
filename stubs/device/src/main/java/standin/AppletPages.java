// Stand-in for a network device (not the program): the device's web GUI, a page with an <applet> and the signed
// jar holding a small stand-in applet that shows its device name and the parameters it was given.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AppletPages {

    private static final Map<DeviceState, File> JARS = new HashMap<>();

    /** Serves GET / (the page) and GET /<product>_<software>.jar (the applet's jar, built once per device). */
    public static void register(HttpServer server, DeviceState state) throws IOException, InterruptedException {
        File jar = jar(state);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
            int status = 404;
            if (path.equals("/")) {
                body = page(state, jar.getName()).getBytes(StandardCharsets.UTF_8);
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            } else if (path.equals("/" + jar.getName())) {
                body = Files.readAllBytes(jar.toPath());
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private static String page(DeviceState state, String archive) {
        return "<html><head><title>" + state.get("name") + "</title></head><body>\n"
                + "<applet code=\"" + StandInApplet.class.getName() + "\" archive=\"" + archive + "\" codebase=\".\" width=\"600\" height=\"300\">\n"
                + "  <param name=\"device\" value=\"" + state.get("name") + "\">\n"
                + "  <param name=\"product\" value=\"" + state.get("product") + "\">\n"
                + "  <param name=\"software\" value=\"" + state.get("software") + "\">\n"
                + "</applet>\n</body></html>\n";
    }

    /** The jar with the stand-in applet, signed by a key whose O= is the state's signer unless signed=false. */
    private static synchronized File jar(DeviceState state) throws IOException, InterruptedException {
        File jar = JARS.get(state);
        if (jar != null) {
            return jar;
        }
        jar = new File(state.workDir(), state.get("product") + "_" + state.get("software") + ".jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        String entry = StandInApplet.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
                InputStream in = AppletPages.class.getResourceAsStream("/" + entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        if (!state.get("signed").equals("false")) {
            String signer = state.get("signer").isEmpty() ? "HMI Networks" : state.get("signer");
            File keystore = new File(state.workDir(), "applet-" + signer.replaceAll("\\W", "_") + ".p12");
            if (!keystore.exists()) {
                run("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "standin", "-alias", "applet",
                        "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=Stand-in applet, O=" + signer);
            }
            run("jarsigner", "-keystore", keystore.getPath(), "-storepass", "standin", jar.getPath(), "applet");
        }
        JARS.put(state, jar);
        return jar;
    }

    private static void run(String tool, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/" + tool));
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IOException(tool + " failed");
        }
    }

    /** The stand-in applet (alone in the jar): shows its device name and the parameters it was given. */
    public static class StandInApplet extends JApplet {

        @Override
        public void init() {
            JPanel panel = new JPanel(new GridLayout(0, 1));
            panel.add(new JLabel("Device " + getParameter("device")));
            for (String name : new String[] {"product", "software", "exitItem", "webIfItem", "hiConfigItem", "user"}) {
                if (getParameter(name) != null) {
                    panel.add(new JLabel(name + " = " + getParameter(name)));
                }
            }
            getContentPane().add(panel, BorderLayout.NORTH);
        }
    }
}
