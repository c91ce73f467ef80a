/*
 * Carries the outcome of one payment schedule RPC call: an RpcStatus, the schedule id, an error
 * message, the resulting pay bill and entry ids, and a list of deleted entry ids. Fields are plain
 * getter and setter properties with no defaults, so status is null until set.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.util.List;

public class PayScheRpcResult {
    private RpcStatus status;
    private Long payScheId;
    private String errMsg;
    private Long payBillId;
    private Long payBillEntryId;
    /**
     * Stored by reference from setDelEntryIds and returned as-is; null when never set.
     */
    private List<Long> delEntryIds;

    public RpcStatus getStatus() {
        return status;
    }

    public void setStatus(RpcStatus status) {
        this.status = status;
    }

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public Long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(Long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }

    public List<Long> getDelEntryIds() {
        return delEntryIds;
    }

    public void setDelEntryIds(List<Long> delEntryIds) {
        this.delEntryIds = delEntryIds;
    }
}
