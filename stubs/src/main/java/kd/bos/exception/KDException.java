// Stand-in for the Kingdee Cosmic platform's kd.bos.exception.KDException: the unchecked platform exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
