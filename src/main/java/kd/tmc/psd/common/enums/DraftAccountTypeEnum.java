/*
 * Lists where a bill rule takes its drawing account from: an account set in the rule, or the
 * payment application's account.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 出票账户类型 (psd_queueticket_rule.draftaccounttype)
 */
public enum DraftAccountTypeEnum {
    REDEFINE(new MultiLangEnumBridge("指定账户", "DraftAccountTypeEnum_1", "tmc-psd-common"), "redefine"),
    PAYMENT(new MultiLangEnumBridge("付款申请单账户", "DraftAccountTypeEnum_2", "tmc-psd-common"), "payment");

    /**
     * name holds the localisation key, which is resolved to text only in getName.
     */
    private MultiLangEnumBridge name;
    private String value;

    DraftAccountTypeEnum(MultiLangEnumBridge name, String value) {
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
     * Returns null for a value matching neither redefine nor payment; the comparison is
     * case-sensitive.
     */
    public static String getName(String value) {
        for (DraftAccountTypeEnum e : DraftAccountTypeEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
