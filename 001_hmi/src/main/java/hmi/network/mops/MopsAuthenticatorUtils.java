package hmi.network.mops;

import hmi.dom.base.ParseException;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The XML of MOPS: login request and answer, the password-change request a device sends in a 401 answer,
 * password-change request and answer.
 */
public final class MopsAuthenticatorUtils {

    /** A successful login's answer. */
    public static final class LoginResponse {

        private final String sessionKey;
        private final String authType;
        private final String role;

        private LoginResponse(String sessionKey, String authType, String role) {
            this.sessionKey = sessionKey;
            this.authType = authType;
            this.role = role;
        }

        public String getSessionKey() {
            return sessionKey;
        }

        public String getAuthType() {
            return authType;
        }

        public String getRole() {
            return role;
        }
    }

    private MopsAuthenticatorUtils() {
    }

    /** @param properties optional client properties sent with the login, or null */
    public static String buildLogin(XmlDocHelper doc, String user, String password, String appName,
            Map<String, String> properties) {
        // A linked map keeps the elements in the order they are put: user, password, application,
        // then properties.
        Map<String, Object> children = new LinkedHashMap<>();
        children.put("user", user);
        children.put("password", password);
        children.put("application", appName);
        // With null properties the element is left out, not sent empty.
        if (properties != null) {
            children.put("properties", properties);
        }
        return doc.toXml("mopsLogin", children);
    }

    public static String buildPasswordChange(XmlDocHelper doc, String user, String password, String newPassword) {
        Map<String, Object> children = new LinkedHashMap<>();
        children.put("user", user);
        children.put("password", password);
        children.put("newPassword", newPassword);
        return doc.toXml("mopsChangePassword", children);
    }

    public static LoginResponse parseLoginOk(XmlDocHelper doc, String xml) throws ParseException, ValidateException {
        Map<String, String> answer = doc.parse(xml, "mopsLoginResponse");
        // All three values must be present and non-empty, or a ValidateException is thrown.
        return new LoginResponse(required(answer, "sessionKey"), required(answer, "authType"), required(answer, "role"));
    }

    /** @return true if a 401 answer to a login asks for a password change (the factory password is still set) */
    public static boolean parsePasswordChangeRequest(XmlDocHelper doc, String xml) throws ParseException, ValidateException {
        // A missing element, or any value other than "true" in any case, gives false:
        // Boolean.parseBoolean maps null to false.
        return Boolean.parseBoolean(doc.parse(xml, "mopsLoginResponse").get("passwordChangeRequired"));
    }

    /** @return true if the device changed the password */
    public static boolean parsePasswordChangeResponse(XmlDocHelper doc, String xml) throws ParseException, ValidateException {
        String changed = required(doc.parse(xml, "mopsChangePasswordResponse"), "changed");
        // Stricter than parseBoolean: anything but exactly "true" or "false", e.g. "TRUE" or
        // "yes", is rejected.
        if (!changed.equals("true") && !changed.equals("false")) {
            throw new ValidateException("<changed> is " + changed);
        }
        return changed.equals("true");
    }

    private static String required(Map<String, String> elements, String name) throws ValidateException {
        String value = elements.get(name);
        // An empty element counts as missing.
        if (value == null || value.isEmpty()) {
            throw new ValidateException("<" + name + "> is missing");
        }
        return value;
    }
}
