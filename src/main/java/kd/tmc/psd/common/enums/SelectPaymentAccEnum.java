/*
 * Three ways a payment rule can pick the paying account: the default account, a specified account
 * or the account from the payment plan, each with a stored code and a localized label.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 付款账户选择 (psd_payment_rule.selectpaymentacc)
 */
public enum SelectPaymentAccEnum {
    DEFAULTPAYMENTACC(new MultiLangEnumBridge("默认支付账户", "SelectPaymentAccEnum_1", "tmc-psd-common"), "defaultpaymentacc"),
    REDEFINEACC(new MultiLangEnumBridge("指定账户", "SelectPaymentAccEnum_2", "tmc-psd-common"), "redefineacc"),
    PAYMENTPLANACC(new MultiLangEnumBridge("按付款计划", "SelectPaymentAccEnum_3", "tmc-psd-common"), "paymentplanacc");

    private MultiLangEnumBridge name;
    private String value;

    SelectPaymentAccEnum(MultiLangEnumBridge name, String value) {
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
     * Codes are matched exactly, and the plan option here is "paymentplanacc", so "paymentplan"
     * from PayChannelEnum returns null.
     */
    public static String getName(String value) {
        for (SelectPaymentAccEnum e : SelectPaymentAccEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
