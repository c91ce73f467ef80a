/*
 * Distinguishes automatic from interface-driven combining; each constant carries a stored value
 * and a label loaded through MultiLangEnumBridge.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 合并模式 (compared by identity only)
 */
public enum PsdCombineModeEnum {
    AUTO_COMBINE(new MultiLangEnumBridge("自动合并", "PsdCombineModeEnum_1", "tmc-psd-common"), "autocombine"),
    VIEW_COMBINE(new MultiLangEnumBridge("界面合并", "PsdCombineModeEnum_2", "tmc-psd-common"), "viewcombine");

    private MultiLangEnumBridge name;
    private String value;

    PsdCombineModeEnum(MultiLangEnumBridge name, String value) {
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
     * Returns the localized label for "autocombine" or "viewcombine"; other strings, a different
     * case or null give null.
     */
    public static String getName(String value) {
        for (PsdCombineModeEnum e : PsdCombineModeEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
