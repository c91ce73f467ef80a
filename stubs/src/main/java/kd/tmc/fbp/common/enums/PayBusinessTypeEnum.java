// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.enums.PayBusinessTypeEnum: business type of a digital-wallet payment (businesstype); the value "walletup" is a guess (no caller or data fixes it).
package kd.tmc.fbp.common.enums;

public enum PayBusinessTypeEnum {
    WALLETUP("walletup");

    private final String value;

    PayBusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
