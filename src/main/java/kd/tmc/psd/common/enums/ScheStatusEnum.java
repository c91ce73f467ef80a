/*
 * Defines the nine statuses a schedule bill can carry: unscheduled, scheduling, scheduled, paying,
 * paid, charged back, rescheduled, carried to the next period and date change. Each is stored as a
 * lowercase code with a localized label.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 排程状态 (psd_schedulebill.schedulstatus)
 */
public enum ScheStatusEnum {
    NOSCHEDULE(new MultiLangEnumBridge("未排程", "ScheStatusEnum_1", "tmc-psd-common"), "noschedule"),
    SCHEDULING(new MultiLangEnumBridge("排程中", "ScheStatusEnum_2", "tmc-psd-common"), "scheduling"),
    YETSCHEDULE(new MultiLangEnumBridge("已排程", "ScheStatusEnum_3", "tmc-psd-common"), "yetschedule"),
    PAYING(new MultiLangEnumBridge("付款中", "ScheStatusEnum_4", "tmc-psd-common"), "paying"),
    YETPAY(new MultiLangEnumBridge("已付款", "ScheStatusEnum_5", "tmc-psd-common"), "yetpay"),
    YETCHARGEBACK(new MultiLangEnumBridge("已退单", "ScheStatusEnum_6", "tmc-psd-common"), "yetchargeback"),
    AFRESHSCHE(new MultiLangEnumBridge("已重新排程", "ScheStatusEnum_7", "tmc-psd-common"), "afreshsche"),
    TONEXT(new MultiLangEnumBridge("已转下期", "ScheStatusEnum_8", "tmc-psd-common"), "tonext"),
    CHANGEDATE(new MultiLangEnumBridge("改期中", "ScheStatusEnum_9", "tmc-psd-common"), "changedate");

    private MultiLangEnumBridge name;
    private String value;

    ScheStatusEnum(MultiLangEnumBridge name, String value) {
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
     * Compares the argument with each of the nine codes in declaration order; "yetpay" returns the
     * paid label, while a constant name such as "YETPAY", or null, returns null.
     */
    public static String getName(String value) {
        for (ScheStatusEnum e : ScheStatusEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
