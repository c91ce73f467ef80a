/*
 * Lists the two bill selection priorities, by amount or by date, pairing each stored rule value
 * with a localised name.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 选票优先规则 (psd_queueticket_rule.primerule)
 */
public enum BillRulePrimeEnum {
    AMOUNT(new MultiLangEnumBridge("余额优先", "BillRulePrimeEnum_1", "tmc-psd-common"), "amount"),
    DATE(new MultiLangEnumBridge("日期优先", "BillRulePrimeEnum_2", "tmc-psd-common"), "date");

    private MultiLangEnumBridge name;
    private String value;

    BillRulePrimeEnum(MultiLangEnumBridge name, String value) {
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
     * Looks up the name for a stored value: "date" gives the date-priority label, and anything
     * else returns null.
     */
    public static String getName(String value) {
        for (BillRulePrimeEnum e : BillRulePrimeEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
