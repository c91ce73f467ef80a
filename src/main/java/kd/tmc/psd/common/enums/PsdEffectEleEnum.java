/*
 * Enumerates the seven elements a priority rule row can weigh, from application and expected
 * payment dates to supplier, project and payment-type groupings, each with a stored code and a
 * localized label.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 优先级影响要素 (psd_prime_rule e_entry.e_effectelement)
 */
public enum PsdEffectEleEnum {
    APPLYDATE(new MultiLangEnumBridge("申请日期", "PsdEffectEleEnum_1", "tmc-psd-common"), "applydate"),
    EXPECTPAYDATE(new MultiLangEnumBridge("期望付款日期", "PsdEffectEleEnum_2", "tmc-psd-common"), "expectpaydate"),
    PROJECTSORT(new MultiLangEnumBridge("项目分类", "PsdEffectEleEnum_3", "tmc-psd-common"), "projectsort"),
    SUPPLIERSORT(new MultiLangEnumBridge("供应商分类", "PsdEffectEleEnum_4", "tmc-psd-common"), "suppliersort"),
    SUPPLIERGROUP(new MultiLangEnumBridge("供应商", "PsdEffectEleEnum_5", "tmc-psd-common"), "suppliergroup"),
    PROJECTGROUP(new MultiLangEnumBridge("项目", "PsdEffectEleEnum_6", "tmc-psd-common"), "projectgroup"),
    PAYBILLTYPE(new MultiLangEnumBridge("付款类型", "PsdEffectEleEnum_7", "tmc-psd-common"), "paybilltype");

    private MultiLangEnumBridge name;
    private String value;

    PsdEffectEleEnum(MultiLangEnumBridge name, String value) {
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
     * Walks the seven constants in declaration order and returns the label whose code equals the
     * argument exactly; the codes are distinct, so at most one matches. "paybilltype" gives the
     * payment-type label, while "paytype", the SumDimTypeEnum code, gives null.
     */
    public static String getName(String value) {
        for (PsdEffectEleEnum e : PsdEffectEleEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
