/*
 * Pairs each freeze state with the code stored on the bill and a localized label, and the static
 * getName(String) maps a stored code back to that label.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 冻结状态 (psd_schedulebill.freezestatus)
 */
public enum FreezeStatusEnum {
    UnFrozen(new MultiLangEnumBridge("未冻结", "FreezeStatusEnum_1", "tmc-psd-common"), "0"),
    ManualFrozen(new MultiLangEnumBridge("手工冻结", "FreezeStatusEnum_2", "tmc-psd-common"), "1");

    private MultiLangEnumBridge name;
    private String value;

    FreezeStatusEnum(MultiLangEnumBridge name, String value) {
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
     * Scans the constants in declaration order with a case-sensitive equals, so "1" gives the
     * manual-frozen label, while null or an unknown code such as "2" gives null.
     */
    public static String getName(String value) {
        for (FreezeStatusEnum e : FreezeStatusEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
