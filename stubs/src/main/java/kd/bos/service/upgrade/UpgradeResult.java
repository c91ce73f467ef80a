// Stand-in for the Kingdee Cosmic platform's kd.bos.service.upgrade.UpgradeResult: outcome of an upgrade hook (success unless set otherwise).
package kd.bos.service.upgrade;

public class UpgradeResult {
    private boolean success = true;
    private String el;
    private String errorInfo;

    public UpgradeResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        return "UpgradeResult{success=" + success + ", el=" + el + ", errorInfo=" + errorInfo + "}";
    }
}
