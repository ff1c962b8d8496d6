// Stand-in for a network device (not the program): the device's MOPS login, logout and password change, and
// Platform 4's password form, each checked against the device's state.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Mops {

    /** session key -> device, for the sessions opened by /mops_login and not yet closed by /mops_logout */
    private static final Map<String, DeviceState> SESSIONS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Mops() {
    }

    public static void register(HttpServer server, DeviceState state) {
        post(server, "/mops_login", ex -> login(ex, state));
        post(server, "/mops_logout", ex -> logout(ex, state));
        post(server, "/mops_changePassword", ex -> changePassword(ex, state));
        post(server, "/base/hmChangePassword_snmp.html", ex -> changePasswordForm(ex, state));
    }

    private static void post(HttpServer server, String path, HttpHandler handler) {
        server.createContext(path, ex -> {
            try (ex) {
                if (ex.getRequestMethod().equals("POST")) {
                    handler.handle(ex);
                } else {
                    answer(ex, 405, "");
                }
            }
        });
    }

    private static void login(HttpExchange ex, DeviceState state) throws IOException {
        Map<String, String> req = parse(ex, "mopsLogin");
        if (req == null) {
            answer(ex, 400, "");
        } else if (!credentialsOk(state, req.get("user"), req.get("password"))) {
            answer(ex, 401, "");
        } else if (state.is("fpc")) {
            answer(ex, 401, xml("mopsLoginResponse", "passwordChangeRequired", "true"));
        } else {
            String key = String.format("%032x", new BigInteger(128, RANDOM));
            SESSIONS.put(key, state);
            System.out.println(state.get("name") + ": MOPS login, session " + key);
            answer(ex, 200, xml("mopsLoginResponse", "sessionKey", key, "authType", "local", "role", "administrator"));
        }
    }

    private static void logout(HttpExchange ex, DeviceState state) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("authorization");
        String key = auth == null ? "" : auth.replaceFirst("^Mops ", "");
        boolean open = SESSIONS.remove(key, state);
        System.out.println(state.get("name") + ": MOPS logout, session " + key + (open ? "" : " (unknown)"));
        answer(ex, open ? 200 : 401, "");
    }

    private static void changePassword(HttpExchange ex, DeviceState state) throws IOException {
        Map<String, String> req = parse(ex, "mopsChangePassword");
        if (req == null || req.getOrDefault("newPassword", "").isEmpty()) {
            answer(ex, 400, "");
            return;
        }
        boolean ok = credentialsOk(state, req.get("user"), req.get("password"));
        if (ok) {
            setPassword(state, req.get("newPassword"));
        }
        answer(ex, 200, xml("mopsChangePasswordResponse", "changed", String.valueOf(ok)));
    }

    /** Platform 4: form fields username, oldPassword, newPassword (URL-encoded). */
    private static void changePasswordForm(HttpExchange ex, DeviceState state) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        String newPassword = form.getOrDefault("newPassword", "");
        if (newPassword.isEmpty() || !credentialsOk(state, form.get("username"), form.get("oldPassword"))) {
            answer(ex, 401, "<html><body>Wrong user name or password</body></html>");
        } else {
            setPassword(state, newPassword);
            answer(ex, 200, "<html><body>Password changed</body></html>");
        }
    }

    private static boolean credentialsOk(DeviceState state, String user, String password) {
        return "admin".equals(user) && state.get("password").equals(password);
    }

    private static void setPassword(DeviceState state, String password) {
        state.set("password", password);
        state.set("fpc", "false");
    }

    /** @return the texts of the children of the request's document element, or null if it is not {@code root} */
    private static Map<String, String> parse(HttpExchange ex, String root) {
        try {
            Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(ex.getRequestBody()).getDocumentElement();
            if (!doc.getTagName().equals(root)) {
                return null;
            }
            Map<String, String> children = new HashMap<>();
            for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
                children.put(n.getNodeName(), n.getTextContent());
            }
            return children;
        } catch (Exception e) {
            return null;
        }
    }

    private static String xml(String root, String... namesAndTexts) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">");
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            String text = namesAndTexts[i + 1].replace("&", "&amp;").replace("<", "&lt;");
            sb.append('<').append(namesAndTexts[i]).append('>').append(text).append("</").append(namesAndTexts[i]).append('>');
        }
        return sb.append("</").append(root).append('>').toString();
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<?xml") ? "application/xml" : "text/html");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
