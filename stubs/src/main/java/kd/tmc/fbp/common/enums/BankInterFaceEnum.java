// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.enums.BankInterFaceEnum: bank interface state of an account; CONNECT is compared as Boolean.valueOf(getValue()) with issetbankinterface, so "true".
package kd.tmc.fbp.common.enums;

public enum BankInterFaceEnum {
    CONNECT("true");

    private final String value;

    BankInterFaceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
