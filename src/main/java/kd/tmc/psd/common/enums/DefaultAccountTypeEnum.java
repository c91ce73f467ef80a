/*
 * Names the two account kinds a default account can point to, bank and cash, storing for each the
 * entity key its account field uses.
 */
package kd.tmc.psd.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 默认账户类型 (psd_defaultaccount.accounttype (entity key of entryentity.account))
 */
public enum DefaultAccountTypeEnum {
    BANK(new MultiLangEnumBridge("银行账户", "DefaultAccountTypeEnum_1", "tmc-psd-common"), "bd_accountbanks"),
    CASH(new MultiLangEnumBridge("现金账户", "DefaultAccountTypeEnum_2", "tmc-psd-common"), "cas_accountcash");

    private MultiLangEnumBridge name;
    private String value;

    DefaultAccountTypeEnum(MultiLangEnumBridge name, String value) {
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
     * Maps an entity key back to its localised name; for example, cas_accountcash gives the
     * cash-account label, and other keys give null.
     */
    public static String getName(String value) {
        for (DefaultAccountTypeEnum e : DefaultAccountTypeEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getName();
            }
        }
        return null;
    }
}
