// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.enums.BillStatusEnum: bill status values (billstatus); PAYED "D" = a paid cas_paybill, the value PayScheHelper queries cas_paybill with.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C"), PAYED("D");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
