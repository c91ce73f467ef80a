/*
 * Maps settlement-type category codes, each a single-digit string, to localized labels for cash,
 * cheque, promissory note, bank and commercial acceptance drafts, letter of credit and digital
 * wallet.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 结算方式类别 (bd_settlementtype.settlementtype)
 */
public enum SettleMentTypeEnum {
    /**
     * PayScheHelper compares CASH's "0" and CREDIT's "7" with a settlement type's settlementtype
     * to decide account checking and letter-of-credit handling.
     */
    CASH(new MultiLangEnumBridge("现金", "SettleMentTypeEnum_1", "tmc-psd-common"), "0"),
    CHECK(new MultiLangEnumBridge("支票", "SettleMentTypeEnum_2", "tmc-psd-common"), "2"),
    PROMISSORY(new MultiLangEnumBridge("本票", "SettleMentTypeEnum_3", "tmc-psd-common"), "3"),
    BANK(new MultiLangEnumBridge("银行承兑汇票", "SettleMentTypeEnum_4", "tmc-psd-common"), "5"),
    BUSINESS(new MultiLangEnumBridge("商业承兑汇票", "SettleMentTypeEnum_5", "tmc-psd-common"), "6"),
    CREDIT(new MultiLangEnumBridge("信用证", "SettleMentTypeEnum_6", "tmc-psd-common"), "7"),
    DIGITALWALLET(new MultiLangEnumBridge("数字钱包", "SettleMentTypeEnum_7", "tmc-psd-common"), "8");

    private MultiLangEnumBridge name;
    private String value;

    SettleMentTypeEnum(MultiLangEnumBridge name, String value) {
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
     * Codes are compared as strings, so "07" or " 7" does not match "7", and codes not listed,
     * such as "1", return null.
     */
    public static String getName(String value) {
        for (SettleMentTypeEnum e : SettleMentTypeEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
