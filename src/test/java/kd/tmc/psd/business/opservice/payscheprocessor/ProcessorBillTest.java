/*
 * Tests the operations of the processor bill psd_schedealbill itself against processor 5001 and
 * its linked bills 1301, 1302 and 1303. Autosche fills only rows not yet scheduled and not in a
 * batch. Audit moves scheduled bills to yetschedule with check amounts and releases empty ones,
 * and unaudit reverses this. Delete releases every linked bill together with its draft and receive
 * bill, except when the cash module refuses the release. Submit checks the total amount, the
 * settlement fields and the expect date of every line, and a refused submit leaves the bill in
 * status A.
 */
package kd.tmc.psd.business.opservice.payscheprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.psd.business.PsdTestBase;

/** The processor bill psd_schedealbill's own operations: autosche, submit (its check), audit, unaudit, delete. */
class ProcessorBillTest extends PsdTestBase {

    @BeforeEach
    void data() throws Exception {
        // The base fixture is loaded before processor.json, which holds processor 5001 and its
        // linked bills.
        load("sche/base.json");
        load("sche/processor.json");
    }

    @Test
    void autoScheduleFillsOnlyTheUnscheduledUnbatchedRows() {
        OperationResult r = op("psd_schedealbill", "autosche", new Object[]{5001L});
        assertTrue(r.isSuccess(), errors(r));
        DynamicObject one = bill(1301L);
        // 1301 is filled with amount 100, settlement type 11, bank account 41 and the bei channel,
        // and is marked scheduling.
        assertAmount(100, one, "amount");
        assertEquals(11L, one.getDynamicObject("settletype").getLong("id"));
        assertEquals(41L, one.getDynamicObject("acctbank").getLong("id"));
        assertEquals("bei", one.getString("paymentchannel"));
        assertEquals("scheduling", one.getString("schedulstatus"));
        // 1302 was scheduled by hand, 1303 is in a batch: both untouched
        assertAmount(50, bill(1302L), "amount");
        assertAmount(0, bill(1303L), "amount");
    }

    @Test
    void auditSchedulesTheLinkedBillsAndUnauditTakesThemBack() {
        // Audit sets the processor to status C and posts check amounts on the bills that carry a
        // scheduled amount.
        assertTrue(op("psd_schedealbill", "audit", new Object[]{5001L}).isSuccess());
        assertEquals("C", load("psd_schedealbill", 5001L).getString("billstatus"));
        DynamicObject two = bill(1302L);
        assertEquals("yetschedule", two.getString("schedulstatus"));
        // The total is fund plus draft: checkamt 50 plus checkdraftamt 30 gives checktotalamt 80,
        // and the same 50 and 30 become the unpaid amounts.
        assertAmount(50, two, "checkamt");
        assertAmount(30, two, "checkdraftamt");
        assertAmount(80, two, "checktotalamt");
        assertAmount(50, two, "nopayamt");
        assertAmount(30, two, "draftnopayamt");
        // nothing scheduled: back to noschedule and off the processor
        DynamicObject three = bill(1303L);
        assertEquals("noschedule", three.getString("schedulstatus"));
        // An unscheduled bill is unlinked on audit, so schedealid reads 0.
        assertEquals(0L, three.getLong("schedealid"));

        // Unaudit sets the processor back to A and clears the check and unpaid amounts, but keeps
        // the scheduled amount of 50.
        assertTrue(op("psd_schedealbill", "unaudit", new Object[]{5001L}).isSuccess());
        assertEquals("A", load("psd_schedealbill", 5001L).getString("billstatus"));
        two = bill(1302L);
        assertEquals("scheduling", two.getString("schedulstatus"));
        assertAmount(0, two, "checkamt");
        assertAmount(0, two, "checktotalamt");
        assertAmount(0, two, "nopayamt");
        assertAmount(50, two, "amount");
    }

    @Test
    void deleteReleasesTheLinkedBillsDraftsAndReceiveBills() {
        assertTrue(op("psd_schedealbill", "delete", new Object[]{5001L}).isSuccess());
        assertNull(load("psd_schedealbill", 5001L));
        for (long id : new long[]{1301L, 1302L, 1303L}) {
            DynamicObject b = bill(id);
            assertEquals("noschedule", b.getString("schedulstatus"));
            assertEquals(0L, b.getLong("schedealid"));
            // The edit number and batch number are cleared to empty strings, not null.
            assertEquals("", b.getString("scheduleeditnum"));
            assertEquals("", b.getString("batchnum"));
        }
        DynamicObject two = bill(1302L);
        assertAmount(0, two, "amount");
        assertAmount(0, two, "draftamt");
        assertFalse(two.getBoolean("isbilldibs"));
        assertEquals(0, two.getDynamicObjectCollection("draftinfoentry").size());
        // The draft lock is released, so draft 92's available amount is back to its full 100, and
        // receive bill 99 is no longer in use.
        assertAmount(100, load("cdm_draftbillf7", 92L), "availableamount");
        assertFalse(load("cas_recbill_f7", 99L).getBoolean("isused"));
    }

    @Test
    void deleteRefusedByTheCashModuleLocksTheReleasedDraftForTheBillAgain() {
        // 1302's receive bill went to 1301 meanwhile: the cash module refuses to release it after the draft was released
        DynamicObject rec = load("cas_recbill_f7", 99L);
        // Receive bill 99 is pointed at 1301, so releasing it for 1302 fails after the draft has
        // already been released.
        rec.set("usesourcebill", "1301");
        SaveServiceHelper.save(new DynamicObject[]{rec});
        assertFalse(op("psd_schedealbill", "delete", new Object[]{5001L}).isSuccess());
        // The failed delete leaves 1302 linked to the processor.
        assertEquals(5001L, bill(1302L).getLong("schedealid"));
        DynamicObject draft = load("cdm_draftbillf7", 92L);
        // The draft is locked again for 1302: 100 available minus its draft amount of 30 gives 70.
        assertAmount(70, draft, "availableamount");
        assertEquals("psd_schedulebill", draft.getString("locksourcebilltype"));
        assertEquals("1302", draft.getString("locksourcebillid"));
    }

    @Test
    void submitChecksTheTotalTheSettlementAndTheExpectDate() {
        // 1302 alone is fully filled: the processor passes
        OperationResult r = op("psd_schedealbill", "submit", new Object[]{5001L});
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("B", load("psd_schedealbill", 5001L).getString("billstatus"));

        DynamicObject proc = load("psd_schedealbill", 5001L);
        // The processor is put back to A so that a second submit is allowed.
        proc.set("billstatus", "A");
        DynamicObject two = bill(1302L);
        // 1302's expect date is moved three days into the past, which the date check must reject.
        two.set("expectdate", new java.util.Date(System.currentTimeMillis() - 3L * 24 * 3600 * 1000));
        DynamicObject one = bill(1301L);
        // 1301 gets an amount of 10 but no settlement type or account, so both of those checks
        // fire for it.
        one.set("amount", 10);
        SaveServiceHelper.save(new DynamicObject[]{proc, two, one});
        String msg = errors(op("psd_schedealbill", "submit", new Object[]{5001L}));
        assertTrue(msg.contains("PSB-32”的排程付款日期不能早于当前日期"), msg);
        assertTrue(msg.contains("PSB-31”的排款结算方式不能为空"), msg);
        assertTrue(msg.contains("PSB-31”的排款付款账户不能为空"), msg);
        assertEquals("A", load("psd_schedealbill", 5001L).getString("billstatus"));

        // nothing scheduled at all
        one.set("amount", 0);
        // With every fund and draft amount at 0, the processor total is 0 and submit is refused
        // for that reason alone.
        two.set("amount", 0);
        two.set("draftamt", 0);
        SaveServiceHelper.save(new DynamicObject[]{one, two});
        msg = errors(op("psd_schedealbill", "submit", new Object[]{5001L}));
        assertTrue(msg.contains("排程总额为0，无法提交"), msg);
    }

    @Test
    void submitChecksEveryLineAndEntrustedPartialSchedules() {
        // 1302 without a pay channel and an expected date, after a line that is not being scheduled: reported, no crash
        DynamicObject one = bill(1301L);
        // 1301 is in status changedate, so it is not being scheduled. The check must still go on
        // to report 1302's two missing fields.
        one.set("schedulstatus", "changedate");
        DynamicObject two = bill(1302L);
        two.set("paymentchannel", "");
        two.set("expectdate", null);
        SaveServiceHelper.save(new DynamicObject[]{one, two});
        String msg = errors(op("psd_schedealbill", "submit", new Object[]{5001L}));
        assertTrue(msg.contains("PSB-32”的排款支付渠道不能为空"), msg);
        assertTrue(msg.contains("PSB-32”的排程付款日期不能为空"), msg);

        // an entrusted payment's bill may not be scheduled by fund and draft at once
        two = bill(1302L);
        two.set("paymentchannel", "bei");
        two.set("expectdate", new java.util.Date());
        // Setting entrustpayid marks 1302 as coming from an entrusted payment. With both a fund
        // and a draft amount, this counts as a partial schedule and is refused.
        two.set("entrustpayid", 86001L);
        SaveServiceHelper.save(new DynamicObject[]{two});
        msg = errors(op("psd_schedealbill", "submit", new Object[]{5001L}));
        assertTrue(msg.contains("由委托付款生成，不支持部分排款"), msg);
        assertEquals("A", load("psd_schedealbill", 5001L).getString("billstatus"));
    }
}
