/*
 * Business exception whose message comes from an ErrorCode, optionally filled in by String.format.
 */
package kd.tmc.psd.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * @description: 付款排程业务异常，消息 = 错误码消息按参数格式化
 */
public class PsdException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public PsdException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    /**
     * Static so it can run inside the super call. A null code gives a null message, no arguments
     * return the text as it is, and "%s days" with argument 3 becomes "3 days".
     */
    private static String format(ErrorCode errorCode, Object... args) {
        if (errorCode == null) {
            return null;
        }
        String msg = errorCode.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        return String.format(msg, args);
    }
}
