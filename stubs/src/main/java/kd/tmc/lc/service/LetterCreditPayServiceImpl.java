// Stand-in for the letter-of-credit module's (tmc/lc) service "letterCreditPayService": keeps the pay bills that pay
// a letter-of-credit arrival (lc_arrival entries payid/payno/operatetype) and the amount they lock (lockamount).
package kd.tmc.lc.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LetterCreditPayServiceImpl {

    static final String ARRIVAL = "lc_arrival";

    /**
     * Write-back rows from the cash module (keys of DisposeRowInfo). Operate "chargeback": the pay bill (targetpk) no
     * longer pays the arrival (settletnumber): its entry is marked "chargeback" and its amount is unlocked.
     */
    public void execute(List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            if (!"chargeback".equals(row.get("operate"))) {
                throw new KDBizException("letterCreditPayService: unsupported operate " + row.get("operate"));
            }
            long payId = toLong(row.get("targetpk"));
            DynamicObject arrival = findArrival((String) row.get("settletnumber"), payId);
            if (arrival == null) {
                continue;
            }
            boolean changed = false;
            for (DynamicObject entry : arrival.getDynamicObjectCollection("entrys")) {
                if (entry.getLong("payid") == payId && !"chargeback".equals(entry.getString("operatetype"))) {
                    entry.set("operatetype", "chargeback");
                    changed = true;
                }
            }
            if (changed) {
                BigDecimal amount = row.get("amount") == null ? BigDecimal.ZERO : new BigDecimal(row.get("amount").toString());
                BigDecimal left = arrival.getBigDecimal("lockamount").subtract(amount);
                arrival.set("lockamount", left.signum() < 0 ? BigDecimal.ZERO : left);
                SaveServiceHelper.save(new DynamicObject[]{arrival});
            }
        }
    }

    /** Used by the cash stand-in when a pay bill for an arrival is made: records it and locks its amount. */
    public static void recordPayBill(String arrivalNo, long payId, String payNo, BigDecimal amount) {
        DynamicObject arrival = findArrival(arrivalNo, payId);
        if (arrival == null) {
            throw new KDBizException("letter of credit arrival " + arrivalNo + " not found");
        }
        DynamicObject found = null;
        for (DynamicObject entry : arrival.getDynamicObjectCollection("entrys")) {
            if (entry.getLong("payid") == payId) {
                found = entry;
            }
        }
        if (found == null) {
            found = arrival.getDynamicObjectCollection("entrys").addNew();
            found.set("payid", payId);
        }
        found.set("payno", payNo);
        found.set("operatetype", "push");
        arrival.set("lockamount", arrival.getBigDecimal("lockamount").add(amount));
        SaveServiceHelper.save(new DynamicObject[]{arrival});
    }

    private static DynamicObject findArrival(String arrivalNo, long payId) {
        QFilter filter = arrivalNo != null && !arrivalNo.isEmpty() ? new QFilter("arrivalno", "=", arrivalNo)
                : new QFilter("entrys.payid", "=", payId);
        DynamicObject[] found = BusinessDataServiceHelper.load(ARRIVAL, "id,billno,arrivalno,lockamount,entrys,entrys.payid,entrys.payno,entrys.operatetype",
                new QFilter[]{filter});
        return found.length == 0 ? null : found[0];
    }

    private static long toLong(Object value) {
        return value == null ? 0L : Long.parseLong(value.toString());
    }
}
