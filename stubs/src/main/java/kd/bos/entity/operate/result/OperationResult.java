// Stand-in for the Kingdee Cosmic platform's kd.bos.entity.operate.result.OperationResult: outcome of an operation run (success flag, success pk ids, messages).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ErrorLevel;

public class OperationResult implements IOperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public void addErrorInfo(OperateErrorInfo info) {
        if (info != null) {
            allErrorInfo.add(info);
        }
    }

    @Override
    public void setAllErrorInfo(List<OperateErrorInfo> infos) {
        allErrorInfo.clear();
        if (infos != null) {
            allErrorInfo.addAll(infos);
        }
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** All messages, warnings included. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** Error-level messages only. */
    public List<OperateErrorInfo> getErrors() {
        List<OperateErrorInfo> errors = new ArrayList<>();
        for (OperateErrorInfo info : allErrorInfo) {
            if (info.getLevel() != ErrorLevel.Warning) {
                errors.add(info);
            }
        }
        return errors;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("success=").append(success).append(" successPkIds=").append(successPkIds);
        for (OperateErrorInfo info : allErrorInfo) {
            sb.append("\n  ").append(info);
        }
        return sb.toString();
    }
}
