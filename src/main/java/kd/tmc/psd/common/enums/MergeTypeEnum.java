/*
 * Two merge actions, each with a stored value and a multi-language label that getName resolves
 * through loadKDString on every call.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 合并类型 (compared by identity only)
 */
public enum MergeTypeEnum {
    MERGE(new MultiLangEnumBridge("合并", "MergeTypeEnum_1", "tmc-psd-common"), "merge"),
    CANCLE_MERGE(new MultiLangEnumBridge("取消合并", "MergeTypeEnum_2", "tmc-psd-common"), "canclemerge");

    private MultiLangEnumBridge name;
    private String value;

    MergeTypeEnum(MultiLangEnumBridge name, String value) {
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
     * Matching is exact: "canclemerge" finds CANCLE_MERGE, but "cancelmerge", "Merge" or null
     * returns null.
     */
    public static String getName(String value) {
        for (MergeTypeEnum e : MergeTypeEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
