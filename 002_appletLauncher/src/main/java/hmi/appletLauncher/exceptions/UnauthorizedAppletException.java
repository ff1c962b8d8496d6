package hmi.appletLauncher.exceptions;

/**
 * Thrown when an applet may not run: unsigned, signed by a signer that is not supported, or not accepted by the user.
 */
public class UnauthorizedAppletException extends RuntimeException {

    /**
     * Unchecked, so it passes through callers that do not declare it.
     */
    public UnauthorizedAppletException(String message) {
        super(message);
    }
}
