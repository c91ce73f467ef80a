/*
 * Serializable outcome of a scheduling call: a status, an error message, the schedules that
 * succeeded, the entry ids to delete and the ids of schedules that failed. Every collection is
 * null until its setter is called.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class PayRpcResult implements Serializable {

    private RpcStatus status;

    private String errMsg;

    /** 成功的排程结果 */
    private List<PayScheRpcResult> successList;

    /** 时间字段被修改了需要删除的分录 */
    private Set<Long> delEntryIdSet;

    /** 出错的排程Id */
    private List<Long> errPayScheIdList;

    public RpcStatus getStatus() {
        return status;
    }

    public void setStatus(RpcStatus status) {
        this.status = status;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public List<PayScheRpcResult> getSuccessList() {
        return successList;
    }

    public void setSuccessList(List<PayScheRpcResult> successList) {
        this.successList = successList;
    }

    /**
     * Held as a Set, so duplicate entry ids collapse to a single element.
     */
    public Set<Long> getDelEntryIdSet() {
        return delEntryIdSet;
    }

    public void setDelEntryIdSet(Set<Long> delEntryIdSet) {
        this.delEntryIdSet = delEntryIdSet;
    }

    public List<Long> getErrPayScheIdList() {
        return errPayScheIdList;
    }

    public void setErrPayScheIdList(List<Long> errPayScheIdList) {
        this.errPayScheIdList = errPayScheIdList;
    }

    /**
     * Prints status, errMsg, successList and delEntryIdSet; errPayScheIdList is not part of the
     * output, so failed schedule ids have to be read through getErrPayScheIdList.
     */
    @Override
    public String toString() {
        return "PayRpcResult{" +
                "status=" + status +
                ", errMsg='" + errMsg + '\'' +
                ", successList=" + successList +
                ", delEntryIdSet=" + delEntryIdSet +
                '}';
    }
}
