/*
 * Runs the payment operations of psd_schedulebill (pay, onekeysche, fixstatus, respstatusfix and
 * cancelpay) on bills reloaded from pay/base.json and pay/pay.json before every test, and follows
 * each operation into the cash module's cas_paybill records and the draft lock log
 * cdm_draftlocklog. Pay pushes scheduled bills to the cash module and writes its answer back onto
 * the bill's entrys rows, statuses and amounts; cancelpay undoes that. Besides the success paths,
 * the tests check that a cash-module refusal or a guarded status update leaves bills, pay bills
 * and locks as they were. Validator tests pass batches in which each bill is meant to break one
 * rule, and look for every refusal text in the errors.
 */
package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.psd.business.PsdTestBase;

/** Pay, schedule-free payment, payment compensation, time-out change and cancel payment of psd_schedulebill. */
class PayScheBillPayTest extends PsdTestBase {

    /**
     * Entity key of the schedule bill used by every operation here.
     */
    static final String S = "psd_schedulebill";

    @BeforeEach
    void data() throws Exception {
        load("pay/base.json");
        load("pay/pay.json");
    }

    /**
     * Each entrys row links the bill to the cash module: e_billtype is "schebill" while the pay
     * bill waits for scheduling and "paybill" once paid, with e_payid and e_payentryid naming the
     * pay bill and its entry.
     */
    static DynamicObjectCollection rows(DynamicObject bill) {
        return bill.getDynamicObjectCollection("entrys");
    }

    @Test
    void payPushesToCashAndWritesTheAnswerBack() {
        // 1001 is paid alone, while 1002 and 1003 share a batch number and are paid together.
        OperationResult r = op(S, "pay", new Object[]{1001L, 1002L, 1003L});
        assertTrue(r.isSuccess(), errors(r));
        DynamicObject single = bill(1001);
        DynamicObject b2 = bill(1002);
        DynamicObject b3 = bill(1003);
        assertEquals("paying", single.getString("schedulstatus"));
        // payrespstatus stays empty on success; a failed push sets it to pusherr, as the next test
        // shows.
        assertTrue(StringUtils.isEmpty(single.getString("payrespstatus")));
        // one batch pay id per bill or per batch number
        assertFalse(StringUtils.isEmpty(single.getString("batchpayid")));
        assertNotEquals(single.getString("batchpayid"), b2.getString("batchpayid"));
        assertEquals(b2.getString("batchpayid"), b3.getString("batchpayid"));
        // paid to the end: the waiting row is replaced by the pay bill row; the source's waiting pay bill became the pay bill
        assertEquals(1, rows(single).size());
        assertEquals("paybill", rows(single).get(0).getString("e_billtype"));
        // The row now points to pay bill 2010, entry 2011, which was the source's waiting pay bill
        // and no longer waits.
        assertEquals(2010L, rows(single).get(0).getLong("e_payid"));
        assertEquals(2011L, rows(single).get(0).getLong("e_payentryid"));
        assertEquals("FK-2010", single.getString("paymentno"));
        assertEquals("C", single.getString("paybillstatus"));
        assertAmount(0, single, "waitpayamt");
        assertFalse(load("cas_paybill", 2010).getBoolean("iswaitsche"));
        // the batch makes one new pay bill with an entry per bill
        long payId = rows(b2).get(0).getLong("e_payid");
        assertEquals(payId, rows(b3).get(0).getLong("e_payid"));
        assertNotEquals(2020L, payId);
        DynamicObject payBill = load("cas_paybill", payId);
        assertEquals(2, payBill.getDynamicObjectCollection("entry").size());
        assertEquals(payBill.getString("billno"), b3.getString("paymentno"));
    }

    @Test
    void cashRollbackGoesBackToScheduledAndCashErrorIsPushError() {
        // The cash module refuses 1004 with a rollback and fails 1005's push, so the two end
        // differently.
        OperationResult r = op(S, "pay", new Object[]{1004L, 1005L});
        DynamicObject refused = bill(1004);
        // After a rollback the bill goes back to yetschedule with no response status, and only
        // payerrmsg keeps the cash module's reason.
        assertEquals("yetschedule", refused.getString("schedulstatus"));
        assertTrue(StringUtils.isEmpty(refused.getString("payrespstatus")));
        assertTrue(refused.getString("payerrmsg").contains("no settlement type"), refused.getString("payerrmsg"));
        DynamicObject failed = bill(1005);
        // After a push error the bill stays paying with pusherr and its row stays schebill.
        assertEquals("paying", failed.getString("schedulstatus"));
        assertEquals("pusherr", failed.getString("payrespstatus"));
        assertTrue(failed.getString("payerrmsg").contains("could not be locked"), failed.getString("payerrmsg"));
        assertEquals("schebill", rows(failed).get(0).getString("e_billtype"));
        // the failed push made nothing: the waiting pay bill still waits
        assertTrue(load("cas_paybill", 2050).getBoolean("iswaitsche"));
        // Each failure is reported under the bill's number, so both bills appear in the errors.
        assertTrue(errors(r).contains("PSB-1004:付款失败") && errors(r).contains("PSB-1005:付款失败"), errors(r));
    }

    @Test
    void statusGuardOfTheUpdateFailsTheWholePayment() {
        // 1006 passes the validator (paying, scheduled over the applied amount) but the guarded update moves only scheduled rows
        OperationResult r = op(S, "pay", new Object[]{1001L, 1006L});
        // One bill failing the guard fails the whole payment: 1001, valid on its own, is also left
        // yetschedule with no batchpayid, and 2010 still waits.
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("排程单状态不全为已排程"), errors(r));
        assertEquals("yetschedule", bill(1001).getString("schedulstatus"));
        assertTrue(StringUtils.isEmpty(bill(1001).getString("batchpayid")));
        assertTrue(load("cas_paybill", 2010).getBoolean("iswaitsche"));
    }

    @Test
    void payValidatorRefusals() {
        // The four bills are meant to break four different rules (not audited, frozen, no waiting
        // pay bill, not scheduled), so none goes through.
        OperationResult r = op(S, "pay", new Object[]{1007L, 1008L, 1009L, 1010L});
        assertTrue(r.getSuccessPkIds().isEmpty());
        String e = errors(r);
        assertTrue(e.contains("单据未审核，无法付款"), e);
        assertTrue(e.contains("PSB-1008 未冻结的付款排程单才允许付款"), e);
        assertTrue(e.contains("无待排程付款单信息"), e);
        assertTrue(e.contains("已排程且未完成付款的付款排程单才能付款"), e);
        assertEquals("noschedule", bill(1010).getString("schedulstatus"));
    }

    @Test
    void scheduleFreePaymentSchedulesAndPays() {
        // One step audits the bill ("C"), schedules the whole applied amount (amount and
        // scheduletotalamt equal applyamt, balance 0) and pays it, so the bill ends paying with
        // pay number FK-2110.
        OperationResult r = op(S, "onekeysche", new Object[]{1011L});
        assertTrue(r.isSuccess(), errors(r));
        DynamicObject b = bill(1011);
        assertEquals("C", b.getString("billstatus"));
        assertEquals("paying", b.getString("schedulstatus"));
        assertEquals(0, b.getBigDecimal("amount").compareTo(b.getBigDecimal("applyamt")));
        assertAmount(0, b, "balanceamt");
        assertEquals(0, b.getBigDecimal("scheduletotalamt").compareTo(b.getBigDecimal("applyamt")));
        assertEquals("FK-2110", b.getString("paymentno"));
    }

    @Test
    void scheduleFreePaymentValidatorRefusals() {
        // 1012 is frozen, 1013's pay date is in the past and 1014's account does not support the
        // currency.
        String e = errors(op(S, "onekeysche", new Object[]{1012L, 1013L, 1014L}));
        assertTrue(e.contains("冻结的数据无法进行一键排程操作"), e);
        assertTrue(e.contains("付款日期不能早于当前日期"), e);
        assertTrue(e.contains("付款账户不支持所选的付款币种"), e);
        // a bill failing the preconditions stops the business checks
        e = errors(op(S, "onekeysche", new Object[]{1015L, 1001L}));
        assertTrue(e.contains("排款付款账户、排款结算方式不能为空"), e);
        assertTrue(e.contains("请选择未排程的付款排程单"), e);
        assertEquals("noschedule", bill(1012).getString("schedulstatus"));
        // a bill with no expected date, past the first check because another bill failed its preconditions
        DynamicObject noDate = bill(1013);
        // Saved directly so that no validator stops the empty date from being stored.
        noDate.set("expectdate", null);
        SaveServiceHelper.save(new DynamicObject[]{noDate});
        e = errors(op(S, "onekeysche", new Object[]{1013L, 1001L}));
        assertTrue(e.contains("付款排程单的排程付款日期不能为空"), e);
    }

    @Test
    void compensationPushesAgainAndTimeOutMarksUnknownError() {
        // 1020 can be fixed and 1021 is refused; the fix counts one attempt, keeps batchpayid
        // P1020, clears the response status and takes pay number FK-2200.
        OperationResult r = op(S, "fixstatus", new Object[]{1020L, 1021L});
        DynamicObject fixed = bill(1020);
        assertEquals(1, fixed.getInt("fixcnt"));
        assertEquals("P1020", fixed.getString("batchpayid"));
        assertTrue(StringUtils.isEmpty(fixed.getString("payrespstatus")));
        assertEquals("FK-2200", fixed.getString("paymentno"));
        assertTrue(errors(r).contains("才能修复付款状态"), errors(r));
        // the cash module made the pay bill but the answer was lost: pushed again, it answers with that pay bill
        fixed.set("payrespstatus", "unknownerr");
        SaveServiceHelper.save(new DynamicObject[]{fixed});
        assertTrue(op(S, "fixstatus", new Object[]{1020L}).isSuccess());
        // Pushed again under the same batchpayid, the cash module answers with the pay bill it
        // already has: exactly one pay bill carries P1020 and every row links to 2200.
        assertEquals(1, QueryServiceHelper.query("cas_paybill", "id", new QFilter[]{new QFilter("batchpayid", "=", "P1020")}).size());
        assertTrue(rows(bill(1020)).stream().allMatch(row -> row.getLong("e_payid") == 2200L));

        // respstatusfix marks 1021 unknownerr while it stays paying; 1020 is refused.
        r = op(S, "respstatusfix", new Object[]{1021L, 1020L});
        assertEquals("unknownerr", bill(1021).getString("payrespstatus"));
        assertEquals("paying", bill(1021).getString("schedulstatus"));
        assertTrue(errors(r).contains("才能进行异常状态变更"), errors(r));
    }

    @Test
    void cancelPayReturnsTheBillAndItsDraftsToSchedule() {
        // Paying 1030 gives two rows and moves draft lock 6002 onto the cash module's pay bill as
        // its source.
        assertTrue(op(S, "pay", new Object[]{1030L}).isSuccess());
        assertEquals(2, rows(bill(1030)).size());
        assertEquals("cas_paybill", load("cdm_draftlocklog", 6002).getString("sourcebilltype"));

        OperationResult r = op(S, "cancelpay", new Object[]{1030L});
        assertTrue(r.isSuccess(), errors(r));
        DynamicObject b = bill(1030);
        assertEquals("yetschedule", b.getString("schedulstatus"));
        // Cancelling restores waitpayamt to applyamt, turns every row back to schebill with its
        // pay bill waiting again, and hands lock 6002 back to bill 1030 with status process.
        assertEquals(0, b.getBigDecimal("waitpayamt").compareTo(b.getBigDecimal("applyamt")));
        for (DynamicObject row : rows(b)) {
            assertEquals("schebill", row.getString("e_billtype"));
            assertTrue(load("cas_paybill", row.getLong("e_payid")).getBoolean("iswaitsche"));
        }
        DynamicObject lock = load("cdm_draftlocklog", 6002);
        assertEquals("psd_schedulebill", lock.getString("sourcebilltype"));
        assertEquals(1030L, lock.getLong("sourcebillid"));
        assertEquals("process", lock.getString("status"));
    }

    @Test
    void foreignCurrencyPartPaymentByFundAndDraftIsRoundedToTheCurrency() {
        // 1030 in US dollars at 6.81237, scheduled in part: 100 by fund and 200 by draft of 700 (4768.66 to pay)
        DynamicObject b = bill(1030);
        b.set("currency", 2L);
        b.set("exchangerate", new BigDecimal("6.81237"));
        b.set("applyamt", 700);
        b.set("amount", 100);
        b.set("draftamt", 200);
        b.set("balanceamt", 400);
        b.set("scheduletotalamt", 300);
        b.set("waitpayamt", new BigDecimal("4768.66"));
        // Saved directly to set up the part-scheduled state: balance 400 = 700 - 100 - 200,
        // scheduled total 300 = 100 + 200, and 700 * 6.81237 = 4768.659, rounded to 4768.66.
        SaveServiceHelper.save(new DynamicObject[]{b});
        OperationResult r = op(S, "pay", new Object[]{1030L});
        assertTrue(r.isSuccess(), errors(r));
        b = bill(1030);
        // Each part is converted and rounded to two decimals: 100 * 6.81237 = 681.237 becomes
        // 681.24, 200 * 6.81237 = 1362.474 becomes 1362.47, and 4768.66 - 681.24 - 1362.47 =
        // 2724.95 stays to pay.
        assertAmount("2724.95", b, "waitpayamt");
        List<String> paid = new ArrayList<>();
        for (DynamicObject row : rows(b)) {
            if ("paybill".equals(row.getString("e_billtype"))) {
                // stripTrailingZeros and toPlainString make the comparison independent of the
                // stored scale.
                paid.add(load("cas_paybill", row.getLong("e_payid")).getBigDecimal("actpayamt").stripTrailingZeros().toPlainString());
            }
        }
        assertEquals(Arrays.asList("681.24", "1362.47"), paid, "fund and draft pay bills");
    }

    @Test
    void cancelPayRolledBackWhenCashRefusesAndValidatorRefusals() {
        assertTrue(op(S, "pay", new Object[]{1001L}).isSuccess());
        DynamicObject payBill = load("cas_paybill", 2010);
        // Status D is written directly on pay bill 2010, so the cash module refuses to take it
        // back.
        payBill.set("billstatus", "D");
        SaveServiceHelper.save(new DynamicObject[]{payBill});
        OperationResult r = op(S, "cancelpay", new Object[]{1001L});
        // The refusal rolls back the cancel: the bill stays paying with its paybill row, and 2010
        // stays not waiting.
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("取消付款失败") && errors(r).contains("already paid"), errors(r));
        DynamicObject b = bill(1001);
        assertEquals("paying", b.getString("schedulstatus"));
        assertEquals("paybill", rows(b).get(0).getString("e_billtype"));
        assertFalse(load("cas_paybill", 2010).getBoolean("iswaitsche"));

        payBill = load("cas_paybill", 2010);
        // A deferred pay bill brings one refusal, and 1002, which is not paying, brings the other;
        // 1001 stays paying.
        payBill.set("priority", "defer");
        SaveServiceHelper.save(new DynamicObject[]{payBill});
        String e = errors(op(S, "cancelpay", new Object[]{1001L, 1002L}));
        assertTrue(e.contains("暂缓付款单据不允许撤回"), e);
        assertTrue(e.contains("付款中单据才允许撤回"), e);
        assertEquals("paying", bill(1001).getString("schedulstatus"));
    }
}
