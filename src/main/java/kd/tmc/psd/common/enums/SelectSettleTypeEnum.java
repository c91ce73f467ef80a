/*
 * Holds the one settlement-type choice a rule can make, a specified settlement type, with a
 * localized label.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 结算方式选择 (rule selectsettletype)
 */
public enum SelectSettleTypeEnum {
    REDEFINESETTLE(new MultiLangEnumBridge("指定结算方式", "SelectSettleTypeEnum_1", "tmc-psd-common"), "redefinesettle");

    private MultiLangEnumBridge name;
    private String value;

    SelectSettleTypeEnum(MultiLangEnumBridge name, String value) {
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
     * Returns the label only for "redefinesettle"; every other code, and null, gives null.
     */
    public static String getName(String value) {
        for (SelectSettleTypeEnum e : SelectSettleTypeEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
