// Stand-in for the Kingdee Cosmic platform's kd.bos.exception.KDBizException: a business error whose message is shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
