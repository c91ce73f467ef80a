/*
 * Lists three ways a schedule bill or bill rule pays by draft: choosing existing bills, issuing
 * new ones, or following the payment plan.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 排票方式/出票方式 (psd_schedulebill.draftpaymethod, psd_queueticket_rule.billpaytype)
 */
public enum DraftPayTypeEnum {
    DRAFTBOOK(new MultiLangEnumBridge("选票据", "DraftPayTypeEnum_1", "tmc-psd-common"), "draftbook"),
    DRAFTPAY(new MultiLangEnumBridge("开票付款", "DraftPayTypeEnum_2", "tmc-psd-common"), "draftpay"),
    /**
     * The stored value is paymentplan, not the constant's name, so lookups must use getValue.
     */
    DRAFTPAYPLAN(new MultiLangEnumBridge("按付款计划", "DraftPayTypeEnum_3", "tmc-psd-common"), "paymentplan");

    private MultiLangEnumBridge name;
    private String value;

    DraftPayTypeEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * Unknown or null values return null rather than throwing.
     */
    public static String getName(String value) {
        for (DraftPayTypeEnum e : DraftPayTypeEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
