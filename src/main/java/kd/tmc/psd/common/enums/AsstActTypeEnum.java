/*
 * Maps the only payee type, supplier, to its entity key bd_supplier, with a localised display name
 * loaded on each getName call.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 往来类型 (payee type (entity key of the payee))
 */
public enum AsstActTypeEnum {
    SUPPLIER(new MultiLangEnumBridge("供应商", "AsstActTypeEnum_1", "tmc-psd-common"), "bd_supplier");

    private MultiLangEnumBridge name;
    private String value;

    AsstActTypeEnum(MultiLangEnumBridge name, String value) {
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
     * Searches linearly by value; an unknown or null value returns null.
     */
    public static String getName(String value) {
        for (AsstActTypeEnum e : AsstActTypeEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
