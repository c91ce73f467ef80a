// Stand-in for the Kingdee Cosmic platform's kd.bos.entity.operate.result.OperateErrorInfo: one message of an operation result (level, bill pk, message).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private String errorCode = "";
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;
    private String entityKey;
    private String title = "";
    private String message = "";

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue, String entityKey) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
        this.entityKey = entityKey;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return level + (pkValue == null ? "" : " [" + pkValue + "]") + ": "
                + (title == null || title.isEmpty() ? "" : title + ": ") + message;
    }
}
