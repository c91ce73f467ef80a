/*
 * Status of a bill log entry. Each constant pairs a localized display name with the string value
 * stored in data. PROCESS's value is what changeDraftOpMode writes when locking.
 */
package kd.tmc.psd.business.service.paysche.data;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 日志业务状态
 */
public enum LogBizStatusEnum {
    /**
     * 处理中
     */
    PROCESS(new MultiLangEnumBridge("处理中", "LogBizStatusEnum_1", "tmc-cdm-common"), "process"),
    /**
     * 交易失败
     */
    FAIL(new MultiLangEnumBridge("交易失败", "LogBizStatusEnum_2", "tmc-cdm-common"), "fail"),
    /**
     * 交易成功
     */
    SUCCESS(new MultiLangEnumBridge("交易成功", "LogBizStatusEnum_3", "tmc-cdm-common"), "success");
    /**
     * 名称
     */
    private MultiLangEnumBridge name;
    /**
     * 值
     */
    private String value;

    LogBizStatusEnum(MultiLangEnumBridge name, String value) {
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
     * Scans the constants and returns the display name of the first whose value matches. An
     * unknown or null value returns null.
     */
    public static String getName(String value) {
        String name = null;
        for (LogBizStatusEnum status : LogBizStatusEnum.values()) {
            if (status.getValue().equals(value)) {
                name = status.getName();
                break;
            }
        }
        return name;
    }
}
