package hmi.network.sql_lite;

/**
 * A logout that could not be sent or was not answered.
 */
public class LogoutException extends Exception {

    public enum Type { SEND, RECEIVE }

    public LogoutException(Type type) {
        super(type.name());
    }

    /**
     * Keeps the underlying failure, e.g. the I/O error, as the cause.
     */
    public LogoutException(Type type, Throwable cause) {
        super(type.name(), cause);
    }
}
