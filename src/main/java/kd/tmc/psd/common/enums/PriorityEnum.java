/*
 * Holds the single defer priority as a stored code and a localized label.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 付款单优先级 (cas_paybill.priority)
 */
public enum PriorityEnum {
    DEFER(new MultiLangEnumBridge("暂缓", "PriorityEnum_1", "tmc-psd-common"), "defer");

    private MultiLangEnumBridge name;
    private String value;

    PriorityEnum(MultiLangEnumBridge name, String value) {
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
     * With one constant the loop makes one comparison: "defer" returns the label, and anything
     * else, including null, returns null.
     */
    public static String getName(String value) {
        for (PriorityEnum e : PriorityEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
