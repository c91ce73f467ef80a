/*
 * Input for building a schedule bill: an optional schedule id, the entries to include and the
 * payment bill info, with no checks of its own. PayScheFixResult returns its entries in the same
 * PayScheEntryInfo type.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.util.List;

/**
 * @title: 待生成排程单参数
 */
public class PayScheFixInfo {

    /**
     * 可以为空
     */
    private Long payScheId;

    /**
     * 付款分录信息
     */
    private List<PayScheEntryInfo> entryInfoList;

    /**
     * 付款单信息
     */
    private PaySchePayInfo payInfo;

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    /**
     * Returns the caller's list itself; it may be null or empty, because nothing here enforces its
     * content.
     */
    public List<PayScheEntryInfo> getEntryInfoList() {
        return entryInfoList;
    }

    public void setEntryInfoList(List<PayScheEntryInfo> entryInfoList) {
        this.entryInfoList = entryInfoList;
    }

    public PaySchePayInfo getPayInfo() {
        return payInfo;
    }

    public void setPayInfo(PaySchePayInfo payInfo) {
        this.payInfo = payInfo;
    }
}
