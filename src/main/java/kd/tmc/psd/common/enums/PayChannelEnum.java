/*
 * Lists four payment channels, each holding the code stored on bills and rules plus a localized
 * label; the static getName(String) turns a code into its label.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 支付渠道 (paymentchannel / draftpaychannel / rule paymentchannel)
 */
public enum PayChannelEnum {
    BEI(new MultiLangEnumBridge("银企互联", "PayChannelEnum_1", "tmc-psd-common"), "bei"),
    ONLINEBANK(new MultiLangEnumBridge("网上银行", "PayChannelEnum_2", "tmc-psd-common"), "onlinebank"),
    COUNTER(new MultiLangEnumBridge("柜台", "PayChannelEnum_3", "tmc-psd-common"), "counter"),
    PAYSCHBILL(new MultiLangEnumBridge("按付款计划", "PayChannelEnum_4", "tmc-psd-common"), "paymentplan");

    private MultiLangEnumBridge name;
    private String value;

    PayChannelEnum(MultiLangEnumBridge name, String value) {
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
     * Lookup is by stored value, not by constant name: PAYSCHBILL is found with "paymentplan",
     * while "payschbill" returns null. Null input also returns null, because each comparison is
     * value.equals(null).
     */
    public static String getName(String value) {
        for (PayChannelEnum e : PayChannelEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
