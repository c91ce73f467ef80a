/*
 * Distinguishes the two kinds of record in a schedule bill's entries, schedule bill and payment
 * bill, by their stored e_billtype value.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 排程记录单据类型 (psd_schedulebill entrys.e_billtype)
 */
public enum BillTypeEnum {
    SCHEBILL(new MultiLangEnumBridge("排程单", "BillTypeEnum_1", "tmc-psd-common"), "schebill"),
    /**
     * AutoScheHelper removes entries with this value when it clones a bill into the next period.
     */
    PAYBILL(new MultiLangEnumBridge("付款单", "BillTypeEnum_2", "tmc-psd-common"), "paybill");

    private MultiLangEnumBridge name;
    private String value;

    BillTypeEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }

    public static String getName(String value) {
        for (BillTypeEnum e : BillTypeEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
