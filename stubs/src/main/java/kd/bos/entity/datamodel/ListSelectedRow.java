// Stand-in for the Kingdee Cosmic platform's kd.bos.entity.datamodel.ListSelectedRow: one selected list row (pk and bill number).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String billNo;

    public ListSelectedRow(Object primaryKeyValue, String billNo) {
        this.primaryKeyValue = primaryKeyValue;
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
