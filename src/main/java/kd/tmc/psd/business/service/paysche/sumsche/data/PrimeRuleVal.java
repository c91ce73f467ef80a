/*
 * Mutable pair of a name and a string value, both plain fields with getters and setters.
 */
package kd.tmc.psd.business.service.paysche.sumsche.data;

/**
 * 优先级规则的排序值：名称 + 值（基础资料 id 等）
 */
public class PrimeRuleVal {

    private String name;

    private String value;

    /**
     * Leaves both fields null until the setters run.
     */
    public PrimeRuleVal() {
    }

    public PrimeRuleVal(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
