/*
 * Operation type of a bill log entry: finish, cancel or delete. DELETE's value is what
 * changeDraftOpMode writes when releasing. Unlike the status and type enums, its names use the
 * kd.bos.bundle MultiLangEnumBridge, whose constructor here takes an empty argument array.
 */
package kd.tmc.psd.business.service.paysche.data;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * @description: 日志操作类型
 */
public enum LogOperateTypeEnum {
    /**
     * 完成
     */
    FINISH(new MultiLangEnumBridge("完成", "OperateTypeEnum_1", "tmc-cdm-common", new Object[0]), "finish"),
    /**
     * 取消
     */
    CANCEL(new MultiLangEnumBridge("取消", "OperateTypeEnum_2", "tmc-cdm-common", new Object[0]), "cancel"),
    /**
     * 删除
     */
    DELETE(new MultiLangEnumBridge("删除或换票", "OperateTypeEnum_3", "tmc-cdm-common", new Object[0]), "delete");

    /**
     * 名称
     */
    private MultiLangEnumBridge name;
    /**
     * 值
     */
    private String value;

    LogOperateTypeEnum(MultiLangEnumBridge name, String value) {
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
     * Returns the name of the first constant with an equal value, or null when none matches.
     */
    public static String getName(String value) {
        String name = null;
        for (LogOperateTypeEnum status : LogOperateTypeEnum.values()) {
            if (status.getValue().equals(value)) {
                name = status.getName();
                break;
            }
        }
        return name;
    }
}
