/*
 * Three payment-response states, each with a stored code and a localized label; getName(String)
 * turns a stored code into its label.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 付款响应状态 (psd_schedulebill.payrespstatus (null = no pending response))
 */
public enum PayScheRespEnum {
    WAIT_RESP(new MultiLangEnumBridge("等待响应", "PayScheRespEnum_1", "tmc-psd-common"), "waitresp"),
    PUSH_ERR(new MultiLangEnumBridge("下推付款失败", "PayScheRespEnum_2", "tmc-psd-common"), "pusherr"),
    UNKNOWN_ERR(new MultiLangEnumBridge("异常", "PayScheRespEnum_3", "tmc-psd-common"), "unknownerr");

    private MultiLangEnumBridge name;
    private String value;

    PayScheRespEnum(MultiLangEnumBridge name, String value) {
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
     * A null code, as stored when no response is pending, finds no constant and returns null, as
     * does any code other than waitresp, pusherr and unknownerr.
     */
    public static String getName(String value) {
        for (PayScheRespEnum e : PayScheRespEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
