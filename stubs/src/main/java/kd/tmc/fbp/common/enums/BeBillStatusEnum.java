// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.enums.BeBillStatusEnum: bank-enterprise (BE) transaction status; TS = transaction succeeded, which PayScheRpcApiImpl maps to PAYED.
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    TS("TS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
