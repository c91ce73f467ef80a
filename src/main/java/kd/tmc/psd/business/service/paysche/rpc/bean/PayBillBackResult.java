/*
 * Result of a bill back operation: a success flag, an error message and lists of old and new
 * schedule ids; unlike most of the beans beside it, it is not Serializable.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.util.List;

/**
 * 付款单反回退结果
 */
public class PayBillBackResult {

    /**
     * Starts as TRUE, so a result on which no error was ever set reports success.
     */
    private Boolean success = Boolean.TRUE;

    private String errMsg;

    private List<Long> oldPaySchBillIdList;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Setting a message also clears success, even when the message is null; calling
     * setSuccess(true) afterwards turns success back on while the message stays.
     */
    public void setErrMsg(String errMsg) {
        this.success = false;
        this.errMsg = errMsg;
    }

    public List<Long> getNewPaySchBillIdList() {
        return newPaySchBillIdList;
    }

    public void setNewPaySchBillIdList(List<Long> newPaySchBillIdList) {
        this.newPaySchBillIdList = newPaySchBillIdList;
    }

    // 新生成的排程id集合
    private List<Long> newPaySchBillIdList;


    public List<Long> getOldPaySchBillIdList() {
        return oldPaySchBillIdList;
    }

    public void setOldPaySchBillIdList(List<Long> oldPaySchBillIdList) {
        this.oldPaySchBillIdList = oldPaySchBillIdList;
    }
}
