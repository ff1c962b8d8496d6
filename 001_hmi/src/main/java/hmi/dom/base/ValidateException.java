package hmi.dom.base;

/**
 * A well-formed XML document that lacks what is expected of it.
 */
public class ValidateException extends Exception {

    public ValidateException(String message) {
        super(message);
    }
}
