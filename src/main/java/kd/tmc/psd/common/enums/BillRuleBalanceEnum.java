/*
 * Lists the three ways a bill selection rule can handle a leftover difference: pick another bill,
 * switch to funds, or ignore it. Each has a stored value and a localised name.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 排票差额处理 (psd_queueticket_rule.balancerule)
 */
public enum BillRuleBalanceEnum {
    NEW_BILL(new MultiLangEnumBridge("排新票据", "BillRuleBalanceEnum_1", "tmc-psd-common"), "newbill"),
    TRANS_FUND(new MultiLangEnumBridge("转资金", "BillRuleBalanceEnum_2", "tmc-psd-common"), "transfund"),
    IGNORE(new MultiLangEnumBridge("忽略", "BillRuleBalanceEnum_3", "tmc-psd-common"), "ignore");

    private MultiLangEnumBridge name;
    private String value;

    BillRuleBalanceEnum(MultiLangEnumBridge name, String value) {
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
     * Returns the localised name for a stored value such as transfund; unknown values give null.
     */
    public static String getName(String value) {
        for (BillRuleBalanceEnum e : BillRuleBalanceEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
