/*
 * Serializable request bean carrying the new payment bill id and its type, lists of draft and
 * schedule-data ids, amounts keyed by id, and a reason. Its first four values match the arguments
 * of PayScheRpcApi.backPayBill.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 反回退rpc入参
 */
public class PayBillBackRequest implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized data readable after compatible changes
     * such as adding a field.
     */
    private static final long serialVersionUID = -1;
    // 新生成的付款单id
    private Long backPayBillId;

    private String payBillType;

    private List<Long> draftIds;

    private List<Long> schDataIdList;

    /**
     * Amounts keyed by Long id; the class never fills or checks this map, so it stays null until
     * set and holds whatever the caller puts in.
     */
    private Map<Long, BigDecimal> backPayAmount;


    public Long getBackPayBillId() {
        return backPayBillId;
    }

    public void setBackPayBillId(Long backPayBillId) {
        this.backPayBillId = backPayBillId;
    }

    public String getPayBillType() {
        return payBillType;
    }

    public void setPayBillType(String payBillType) {
        this.payBillType = payBillType;
    }

    private String reason;

    public List<Long> getDraftIds() {
        return draftIds;
    }

    public void setDraftIds(List<Long> draftIds) {
        this.draftIds = draftIds;
    }

    public List<Long> getSchDataIdList() {
        return schDataIdList;
    }

    public void setSchDataIdList(List<Long> schDataIdList) {
        this.schDataIdList = schDataIdList;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Map<Long, BigDecimal> getBackPayAmount() {
        return backPayAmount;
    }

    public void setBackPayAmount(Map<Long, BigDecimal> backPayAmount) {
        this.backPayAmount = backPayAmount;
    }
}
