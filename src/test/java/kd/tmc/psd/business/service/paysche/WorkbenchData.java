/*
 * Saves the base records the workbench tests need and builds pay schedule bills on top of them
 * through the platform's save helpers. reset sets the request context to org 9100 and saves the
 * org, two currencies, two pay types, three settlement types, a rate table, a default pay account
 * and the processor bill. newBill merges default field values with the caller's pairs and hands
 * them to save, which fills a new DynamicObject from field and value pairs. day gives
 * midnight-based dates relative to today, used for expected, apply and validity dates.
 */
package kd.tmc.psd.business.service.paysche;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data of the workbench tests, saved through the platform stand-in: org 9100 and its base data. */
public final class WorkbenchData {
    public static final long ORG = 9100L;
    public static final long CNY = 9101L;
    public static final long USD = 9102L;
    public static final long PAYTYPE_A = 9111L;
    public static final long PAYTYPE_B = 9112L;
    public static final long ST_TRANSFER = 9121L;
    public static final long ST_CASH = 9122L;
    public static final long ST_BANKDRAFT = 9123L;
    public static final long EXRATE_TABLE = 9131L;
    public static final long BANK_ACCT = 9141L;
    public static final long PROCESSOR = 9150L;

    private WorkbenchData() {
    }

    /** Org 9100's context and base data (after PsdTestBase has emptied the database). */
    public static void reset() {
        RequestContext.set(new RequestContext("1", ORG));
        save("bos_org", ORG, "number", "9100", "name", "Org 9100");
        save("bd_currency", CNY, "number", "CNY", "name", "CNY", "amtprecision", 2);
        save("bd_currency", USD, "number", "USD", "name", "USD", "amtprecision", 2);
        save("cas_paymentbilltype", PAYTYPE_A, "number", "PA", "name", "Goods");
        save("cas_paymentbilltype", PAYTYPE_B, "number", "PB", "name", "Services");
        save("bd_settlementtype", ST_TRANSFER, "number", "T", "name", "Transfer", "settlementtype", "1");
        save("bd_settlementtype", ST_CASH, "number", "C", "name", "Cash", "settlementtype", "0");
        save("bd_settlementtype", ST_BANKDRAFT, "number", "D", "name", "Bank draft", "settlementtype", "5");
        save("bd_exratetable", EXRATE_TABLE, "number", "R", "name", "Rates");
        // Saved for ORG as the default pay account in normal status; payment rules that choose the
        // default account are expected to resolve to this record.
        save("bd_accountbanks", BANK_ACCT, "number", "A1", "name", "Main account", "company", ORG,
                "isdefaultpay", true, "acctstatus", "normal");
        save("psd_schedealbill", PROCESSOR, "billno", "P-1", "billstatus", "A", "company", ORG);
    }

    /** A pay schedule bill of the processor: scheduling, unfrozen, CNY, rate 1, transfer, payee Acme, no amounts yet. */
    public static long newBill(long id, long payType, String applyAmt, Object... more) {
        // The caller's pairs are appended after these defaults, and fill sets fields in order, so
        // an override wins. For example, passing "freezestatus", "1" replaces the default "0".
        // Entry fields given as a List add rows instead of replacing anything.
        Object[] base = {"billno", "PSB-" + id, "billstatus", "C", "company", ORG, "currency", CNY, "paycurrency", CNY,
                "applyamt", new BigDecimal(applyAmt), "exchangerate", BigDecimal.ONE, "exratetable", EXRATE_TABLE,
                "schedulstatus", "scheduling", "freezestatus", "0", "paymenttype", payType, "schedealid", PROCESSOR,
                "settletype", ST_TRANSFER, "applysettletype", ST_TRANSFER, "payeename", "Acme", "expectdate", day(10), "applydate", day(-5)};
        Object[] all = new Object[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return save("psd_schedulebill", id, all);
    }

    /** Saves one record: field, value pairs; entries as List of Object[] pairs; multi-basedata as long[]. */
    public static long save(String entity, Long id, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // With a null id no id is set, and the key returned is the one read from the object after
        // the save call.
        if (id != null) {
            obj.set("id", id);
        }
        fill(obj, fieldValues);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return (Long) obj.getPkValue();
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Object[] fieldValues) {
        // Steps two at a time over field and value pairs. An odd-length array throws
        // ArrayIndexOutOfBoundsException when it reads the value for the last field.
        for (int i = 0; i < fieldValues.length; i += 2) {
            String field = (String) fieldValues[i];
            Object value = fieldValues[i + 1];
            // A List holds entry rows. Each Object[] is itself a field and value array, filled
            // recursively into a new row of that entry collection, so entries can nest.
            if (value instanceof List) {
                for (Object[] row : (List<Object[]>) value) {
                    fill(obj.getDynamicObjectCollection(field).addNew(), row);
                }
            } else if (value instanceof long[]) {
                for (long ref : (long[]) value) {
                    obj.getDynamicObjectCollection(field).addNew().set("fbasedataid", ref);
                }
            } else {
                obj.set(field, value);
            }
        }
    }

    /** Today plus n days, at midnight. */
    public static Date day(int n) {
        // The fields below the day are zeroed before n days are added, and Calendar rolls months
        // and years over. So day(-5) is midnight five days ago in the default time zone, and
        // day(0) is today's midnight.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, n);
        return c.getTime();
    }
}
