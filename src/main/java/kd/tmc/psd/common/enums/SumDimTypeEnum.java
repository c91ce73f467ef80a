/*
 * Three dimensions a summary can group by, payment type, project and fund use, each with a stored
 * code and a localized label.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 汇总维度类型 (summary dimension type)
 */
public enum SumDimTypeEnum {
    PAYTYPE(new MultiLangEnumBridge("付款类型", "SumDimTypeEnum_1", "tmc-psd-common"), "paytype"),
    PROJECT(new MultiLangEnumBridge("项目", "SumDimTypeEnum_2", "tmc-psd-common"), "project"),
    FUNDITEM(new MultiLangEnumBridge("资金用途", "SumDimTypeEnum_3", "tmc-psd-common"), "funditem");

    private MultiLangEnumBridge name;
    private String value;

    SumDimTypeEnum(MultiLangEnumBridge name, String value) {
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
     * Exact, case-sensitive lookup: "funditem" gives the fund-use label, while "FundItem" or null
     * gives null.
     */
    public static String getName(String value) {
        for (SumDimTypeEnum e : SumDimTypeEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
