/*
 * Lists the cycles a schedule period can be defined on; year is the only one, with a localized
 * label.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 排程期间周期 (schedule period definition cycle)
 */
public enum ScheCycleEnum {
    YEAR(new MultiLangEnumBridge("年", "ScheCycleEnum_1", "tmc-psd-common"), "year");

    private MultiLangEnumBridge name;
    private String value;

    ScheCycleEnum(MultiLangEnumBridge name, String value) {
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
     * getName("year") returns the localized label; "month", "YEAR" or null return null.
     */
    public static String getName(String value) {
        for (ScheCycleEnum e : ScheCycleEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
