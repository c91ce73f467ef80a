/*
 * Business type of a bill log entry (endorsement, pledge, discount or related payment). Each
 * constant pairs a localized display name with a stored string value.
 */
package kd.tmc.psd.business.service.paysche.data;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 日志业务类型
 */
public enum LogBizTypeEnum {
    /**
     * 背书
     */
    ENDORSE(new MultiLangEnumBridge("票据背书", "LogBizTypeEnum_1", "tmc-cdm-common"), "endorse"),
    /**
     * 质押
     */
    PLEDGE(new MultiLangEnumBridge("票据质押", "LogBizTypeEnum_2", "tmc-cdm-common"), "pledge"),
    /**
     * 贴现
     */
    DISCOUNT(new MultiLangEnumBridge("票据贴现", "LogBizTypeEnum_3", "tmc-cdm-common"), "discount"),
    /**
     * 关联付款
     */
    RELATEDPAY(new MultiLangEnumBridge("关联付款", "LogBizTypeEnum_4", "tmc-cdm-common"), "relatedpay");

    /**
     * 名称
     */
    private MultiLangEnumBridge name;
    /**
     * 值
     */
    private String value;

    LogBizTypeEnum(MultiLangEnumBridge name, String value) {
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
     * Reverse lookup from stored value to display name by scanning every constant. A value with no
     * match, or null, returns null rather than throwing.
     */
    public static String getName(String value) {
        String name = null;
        for (LogBizTypeEnum status : LogBizTypeEnum.values()) {
            if (status.getValue().equals(value)) {
                name = status.getName();
                break;
            }
        }
        return name;
    }

}
