// Stand-in for the Kingdee Cosmic platform's kd.bos.entity.operate.IOperationResult: what op services may change on the running operation's result.
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public interface IOperationResult {
    void addErrorInfo(OperateErrorInfo info);

    void setAllErrorInfo(List<OperateErrorInfo> infos);

    void setSuccess(boolean success);
}
