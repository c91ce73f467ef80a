/*
 * Runs the life-cycle operations of psd_schedulebill (save, unaudit, delete, freeze, thaw, discard
 * and changedate) on bills reloaded from life/bills.json before every test, and checks both what
 * each operation writes and what its validators refuse. Save is checked for the account, payee and
 * exchange rate it fills in, for locking and releasing draft amounts held in cdm_draftbillf7, and
 * for the PSD001 check on new bills coming from a source. Refusal tests pass mixed batches, read
 * getSuccessPkIds to see which ids went through, and then read the refused bills back to confirm
 * they were not changed.
 */
package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.psd.business.PsdTestBase;

/**
 * Save, unaudit, delete, freeze/thaw, discard and changedate of psd_schedulebill.
 * Data life/bills.json: 1001 (USD paid in CNY, bank account, supplier payee, pushed from a source, pay bill 2001 waiting
 * for scheduling), 1002 (cash account, pay bill 2011 not waiting), 1003 (made by transfer to the next period),
 * 1004 (paying, push failed, date-change record, entrusted payment), 1005 (yetschedule, frozen, merged);
 * org 100 has PSD001 and the exchange-rate table 21 (USD->CNY 7.1), org 200 neither; draft 51 has 1000 available.
 */
class PayScheBillLifeTest extends PsdTestBase {

    private static final String BILL = "psd_schedulebill";

    @BeforeEach
    void data() throws Exception {
        load("life/bills.json");
    }

    /**
     * Saves an in-memory bill; variables are passed through as "name=value" strings such as
     * "isEnablePayScheCheck=false".
     */
    private static OperationResult save(DynamicObject bill, String... variables) {
        return op(BILL, "save", new DynamicObject[]{bill}, variables);
    }

    /**
     * Reads draft 51's available amount straight from the store, so that locks and releases can be
     * checked as amounts; the data starts it at 1000.
     */
    private static BigDecimal available() {
        return QueryServiceHelper.queryOne("cdm_draftbillf7", "availableamount",
                new QFilter[]{new QFilter("id", "=", 51L)}).getBigDecimal("availableamount");
    }

    /** A new, unsaved bill PSB-N of the org, in currency 1, not scheduled. */
    private static DynamicObject newBill(long company) {
        // The caller picks the org (100 has PSD001, 200 does not); the bill has no stored id until
        // it is saved.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", "PSB-N");
        bill.set("company", company);
        bill.set("currency", 1L);
        bill.set("paycurrency", 1L);
        bill.set("schedulstatus", "noschedule");
        return bill;
    }

    @Test
    void saveFillsAccountPayeeAndExchangeRate() {
        // 1001 has a bank account and is USD paid in CNY, so save fills accountbanks, the supplier
        // payee and org 100's rate table 21 at 7.1; 1002 has a cash account, gets accountcash with
        // no bank account, and has a rate of 1.
        assertTrue(op(BILL, "save", new Object[]{1001L, 1002L}).isSuccess());
        DynamicObject bank = bill(1001);
        assertEquals(41L, bank.getDynamicObject("accountbanks").getPkValue());
        assertNull(bank.getDynamicObject("accountcash"));
        assertEquals(61L, bank.getLong("payee"));
        assertEquals("Shenzhen Parts", bank.getString("payeename"));
        assertEquals(21L, bank.getDynamicObject("exratetable").getPkValue());
        assertAmount(7.1, bank, "exchangerate");
        DynamicObject cash = bill(1002);
        assertEquals(42L, cash.getDynamicObject("accountcash").getPkValue());
        assertNull(cash.getDynamicObject("accountbanks"));
        assertAmount(1, cash, "exchangerate");
    }

    @Test
    void saveLocksAddedDraftAndReleasesRemovedOne() {
        DynamicObject bill = bill(1002);
        // The draft is added both to draftno and as a transfer row; a transfer of 1200 is more
        // than the 1000 available, so the save is refused and stored 1002 still has no draft.
        bill.getDynamicObjectCollection("draftno").addNew().set("fbasedataid", 51L);
        DynamicObject row = bill.getDynamicObjectCollection("draftinfoentry").addNew();
        row.set("de_draftinfo", 51L);
        row.set("de_transferamt", new BigDecimal("1200"));
        String refused = errors(save(bill));
        assertTrue(refused.contains("转让金额不能大于票据的可用金额"), refused);
        assertTrue(bill(1002).getDynamicObjectCollection("draftno").isEmpty());

        // The same in-memory bill is saved again at 300; the lock takes 300 of 1000, leaving 700,
        // and stores a lock-log id on the row.
        row.set("de_transferamt", new BigDecimal("300"));
        assertTrue(save(bill).isSuccess());
        assertAmount(700, available());
        long logId = bill(1002).getDynamicObjectCollection("draftinfoentry").get(0).getLong("de_draftlogid");
        assertNotEquals(0L, logId);

        // Reloading and clearing both collections removes the draft, so save releases the 300
        // (1000 available again) and sets that lock log's status to "delete".
        bill = bill(1002);
        bill.getDynamicObjectCollection("draftno").clear();
        bill.getDynamicObjectCollection("draftinfoentry").clear();
        OperationResult released = save(bill);
        assertTrue(released.isSuccess(), errors(released));
        assertAmount(1000, available());
        assertEquals("delete", QueryServiceHelper.queryOne("cdm_draftlocklog", "status",
                new QFilter[]{new QFilter("id", "=", logId)}).getString("status"));
    }

    @Test
    void saveLocksDraftsChosenWithoutTransferRows() {
        // a new bill: its chosen draft is locked whole
        DynamicObject fresh = newBill(100L);
        // With no transfer row, the whole 1000 available is locked, leaving 0.
        fresh.getDynamicObjectCollection("draftno").addNew().set("fbasedataid", 51L);
        OperationResult r = save(fresh);
        assertTrue(r.isSuccess(), errors(r));
        assertAmount(0, available());
        // The bill is read back by its new id so that the second save works on the stored version;
        // clearing draftno then releases all 1000.
        fresh = bill(fresh.getLong("id"));
        fresh.getDynamicObjectCollection("draftno").clear();
        assertTrue(save(fresh).isSuccess());
        assertAmount(1000, available());
        // a stored bill: the draft newly chosen on it, not only the stored ones
        DynamicObject stored = bill(1002);
        stored.getDynamicObjectCollection("draftno").addNew().set("fbasedataid", 51L);
        assertTrue(save(stored).isSuccess());
        assertAmount(0, available());
    }

    @Test
    void saveOfABillTakenOutOfItsBatch() {
        // The batch is written directly with SaveServiceHelper, bypassing the operation, so that
        // 1002 starts as master of batch B-2; the operation then saves it with no batch, and the
        // stored batchnum reads back as "" rather than null.
        DynamicObject master = bill(1002);
        master.set("batchnum", "B-2");
        master.set("ismasterdata", true);
        SaveServiceHelper.save(new DynamicObject[]{master});
        DynamicObject bill = bill(1002);
        bill.set("batchnum", null);
        bill.set("ismasterdata", false);
        OperationResult r = save(bill);
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("", bill(1002).getString("batchnum"));
    }

    @Test
    void newBillFromSourceNeedsPsd001() {
        // Org 200 lacks PSD001, and a source bill type makes this a bill from a source, so the
        // check refuses it and no org-200 bill is stored until the variable turns the check off.
        DynamicObject bill = newBill(200L);
        bill.set("sourcebilltype", "cas_payapplybill");
        String refused = errors(save(bill));
        assertTrue(refused.contains("该组织没有开启是否启用付款排程参数"), refused);
        QFilter org200 = new QFilter("company", "=", 200L);
        assertFalse(QueryServiceHelper.exists(BILL, new QFilter[]{org200}));
        assertTrue(save(bill, "isEnablePayScheCheck=false").isSuccess());
        assertTrue(QueryServiceHelper.exists(BILL, new QFilter[]{org200}));
    }

    @Test
    void unauditRefusedForPushedAndTransferredBills() {
        // 1001 is audited first so that unaudit meets an audited pushed bill; of the three bills
        // only 1004 goes through and returns to "A", while 1001 and 1003 stay "C".
        op(BILL, "audit", new Object[]{1001L});
        OperationResult r = op(BILL, "unaudit", new Object[]{1001L, 1003L, 1004L});
        assertTrue(errors(r).contains("下推生成的付款排程单，不能执行反审核操作。"), errors(r));
        assertTrue(errors(r).contains("转下期生成的付款排程单，不能执行反审核操作"), errors(r));
        assertEquals(Arrays.asList((Object) 1004L), r.getSuccessPkIds());
        assertEquals("C", bill(1001).getString("billstatus"));
        assertEquals("C", bill(1003).getString("billstatus"));
        assertEquals("A", bill(1004).getString("billstatus"));
    }

    @Test
    void deleteRemovesBillAndItsWaitingPayBill() {
        // Deleting 1001 also removes its waiting pay bill 2001 from the cash module.
        assertTrue(op(BILL, "delete", new Object[]{1001L}).isSuccess());
        assertNull(bill(1001));
        assertNull(load("cas_paybill", 2001));
    }

    @Test
    void deleteRefusedByCashModuleOrValidatorKeepsBill() {
        // 1002's pay bill 2011 is not waiting, so the cash module refuses; the bill stays
        // noschedule and 2011 keeps its one entry.
        op(BILL, "delete", new Object[]{1002L});
        assertEquals("noschedule", bill(1002).getString("schedulstatus"));
        assertEquals(1, load("cas_paybill", 2011).getDynamicObjectCollection("entry").size());

        // Between them, 1003 (made by transfer) and 1004 (paying, with a date-change record and
        // entrusted payment) break all four delete rules, and both bills remain stored.
        String refused = errors(op(BILL, "delete", new Object[]{1003L, 1004L}));
        for (String msg : new String[]{"该付款排程单为转期生成的单据，不允许删除。", "只有未排程的数据才允许删除操作。",
                "该付款排程单存在改期记录，不允许删除。", "由委托付款生成，不允许拆分或取消合并或删除。"}) {
            assertTrue(refused.contains(msg), refused);
        }
        assertEquals(2, QueryServiceHelper.query(BILL, "id", new QFilter[]{new QFilter("id", "in", Arrays.asList(1003L, 1004L))}).size());
    }

    @Test
    void freezeAndThaw() {
        // 1004 is refused for its paying state and 1005 because it is already frozen; only 1001
        // goes to freezestatus "1".
        OperationResult r = op(BILL, "freeze", new Object[]{1001L, 1004L, 1005L});
        assertEquals(Arrays.asList((Object) 1001L), r.getSuccessPkIds());
        assertTrue(errors(r).contains("付款排程单必须是未排程或已排程状态，才能进行冻结。"), errors(r));
        assertTrue(errors(r).contains("付款排程单需为未冻结状态方可冻结。"), errors(r));
        assertEquals("1", bill(1001).getString("freezestatus"));
        assertEquals("0", bill(1004).getString("freezestatus"));

        // 1005, frozen in the data, thaws to "0"; 1002 is refused with the thaw message.
        r = op(BILL, "thaw", new Object[]{1005L, 1002L});
        assertEquals(Arrays.asList((Object) 1005L), r.getSuccessPkIds());
        assertTrue(errors(r).contains("仅支持手工冻结的付款排程单解冻。"), errors(r));
        assertEquals("0", bill(1005).getString("freezestatus"));
    }

    @Test
    void discardAndChangeDateValidators() {
        // Of 1001 and 1004, only 1004 (whose push failed) can be discarded.
        OperationResult r = op(BILL, "discard", new Object[]{1001L, 1004L});
        assertEquals(Arrays.asList((Object) 1004L), r.getSuccessPkIds());
        assertTrue(errors(r).contains("下推付款失败”的排程单才能作废。"), errors(r));

        // Two noschedule bills of one org pass; adding paying 1004, choosing merged 1005, or
        // freezing 1001 first each brings its own refusal.
        assertTrue(op(BILL, "changedate", new Object[]{1001L, 1002L}).isSuccess());
        assertTrue(errors(op(BILL, "changedate", new Object[]{1001L, 1004L})).contains("只有未排程或已排程的排程单才能发起改期。"));
        assertTrue(errors(op(BILL, "changedate", new Object[]{1005L})).contains("排程单已合并，无法发起改期。"));
        op(BILL, "freeze", new Object[]{1001L});
        assertTrue(errors(op(BILL, "changedate", new Object[]{1001L})).contains("排程单已冻结，无法发起改期。"));
        // A never-saved bill of org 200, passed as an object next to 1002 of org 100, triggers the
        // same-org rule.
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject(BILL);
        other.set("company", 200L);
        other.set("schedulstatus", "noschedule");
        other.set("freezestatus", "0");
        r = op(BILL, "changedate", new DynamicObject[]{bill(1002), other});
        assertTrue(errors(r).contains("改期只允许选择同一组织的排程单。"), errors(r));
    }
}
