/*
 * Names the keys of the payment scheduling app parameters with localized captions; it holds one
 * key, psd001, the switch for enabling payment scheduling.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 付款排程应用参数 (psd app parameter keys)
 */
public enum PsdParamEnum {
    PSD001(new MultiLangEnumBridge("是否启用付款排程", "PsdParamEnum_1", "tmc-psd-common"), "psd001");

    private MultiLangEnumBridge name;
    private String value;

    PsdParamEnum(MultiLangEnumBridge name, String value) {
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
     * Only "psd001" resolves to a caption; any other key, or null, returns null.
     */
    public static String getName(String value) {
        for (PsdParamEnum e : PsdParamEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
