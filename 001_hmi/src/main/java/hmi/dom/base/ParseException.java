package hmi.dom.base;

/**
 * A text that is no well-formed XML.
 */
public class ParseException extends Exception {

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
