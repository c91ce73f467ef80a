/*
 * Defines the factors that can influence a default account choice; organisation is the only one,
 * stored as org.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 默认账户影响因素 (psd_defaultaccount.effectreason (comma separated))
 */
public enum EffectReasonEnum {
    ORG(new MultiLangEnumBridge("组织", "EffectReasonEnum_1", "tmc-psd-common"), "org");

    private MultiLangEnumBridge name;
    private String value;

    EffectReasonEnum(MultiLangEnumBridge name, String value) {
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
     * The whole string is compared, so a combined value such as org,x returns null; each part must
     * be looked up separately.
     */
    public static String getName(String value) {
        for (EffectReasonEnum e : EffectReasonEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
