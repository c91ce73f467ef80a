// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.enums.BaseEnableEnum: the enable field values ("1" enabled).
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {
    ENABLE("1"), DISABLE("0");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
