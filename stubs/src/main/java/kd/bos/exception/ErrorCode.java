// Stand-in for kd.bos.exception.ErrorCode (Kingdee Cosmic platform): an error's code and message text.
package kd.bos.exception;

public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
