/*
 * Outcome of building a schedule bill: a status, an error message, the schedule id and its
 * entries, mirroring the fields of PayScheFixInfo. Unlike setErrMsg in PayBillBackResult, setting
 * errMsg here leaves status unchanged, so callers must set both.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.util.List;

public class PayScheFixResult {

    private RpcStatus status;

    private String errMsg;

    private Long payScheId;

    private List<PayScheEntryInfo> entryList;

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

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public List<PayScheEntryInfo> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<PayScheEntryInfo> entryList) {
        this.entryList = entryList;
    }
}
