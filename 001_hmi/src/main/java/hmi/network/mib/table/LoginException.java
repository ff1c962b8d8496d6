package hmi.network.mib.table;

import hmi.network.http.HttpMessage;

/**
 * A failed login or password change; its message names the {@link Type} (and the HTTP status).
 */
public class LoginException extends Exception {

    public enum Type {
        SEND, RECEIVE, SOCKET_CONFIGURE_ERROR, RESPONSE_PARSE_ERROR, LOGIN_RESPONSE_VALIDATE_ERROR,
        PW_CHANGE_REQUESTED, AUTHORIZATION_FAILED, HTTP_ERROR
    }

    public LoginException(Type type) {
        super(type.name());
    }

    /**
     * Private, so only buildHttpException adds more than the bare type name.
     */
    private LoginException(String message) {
        super(message);
    }

    /** @return the exception for an answer with an unexpected HTTP status */
    public static LoginException buildHttpException(HttpMessage.StatusCode status) {
        // For example "HTTP_ERROR: " followed by the status's string form.
        return new LoginException(Type.HTTP_ERROR + ": " + status);
    }
}
