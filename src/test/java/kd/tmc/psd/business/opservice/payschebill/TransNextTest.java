package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.business.PsdTestBase;

/** Transfer to the next period and its undo, difference split. */
public class TransNextTest extends PsdTestBase {

    static final String S = "psd_schedulebill";

    @BeforeEach
    void data() throws Exception {
        load("pay/base.json");
        load("pay/period.json");
        load("pay/transnext.json");
        // This must run after the fixtures load, because it rewrites periods 61 to 63 that
        // period.json stored.
        periodsOfThisYear();
    }

    /** The three weekly periods of pay/period.json (around today) belong to this year. */
    public static void periodsOfThisYear() {
        for (long id = 61; id <= 63; id++) {
            DynamicObject period = load("psd_schedule_period", id);
            // The year comes from the clock, so the periods count as this year's on whatever day
            // the test runs.
            period.set("periodyear", Calendar.getInstance().get(Calendar.YEAR));
            SaveServiceHelper.save(new DynamicObject[]{period});
        }
    }

    @Test
    void transferToNextPeriodAndUndo() {
        OperationResult r = op(S, "transnext", new Object[]{1050L, 1051L});
        // Only 1050 is transferred. 1051 is refused with this message, so the operation as a whole
        // is not checked for success.
        assertTrue(errors(r).contains("方可转至下一期"), errors(r));
        DynamicObject old = bill(1050);
        assertEquals("tonext", old.getString("schedulstatus"));
        // nextscheduleid and prescheduleid link the old and the new bill in both directions.
        DynamicObject next = bill(old.getLong("nextscheduleid"));
        assertEquals(1050L, next.getLong("prescheduleid"));
        assertEquals("noschedule", next.getString("schedulstatus"));
        // the next period (the current one) started before today: the new bill is due today
        assertEquals(DateUtils.getCurrentDate(), next.getDate("expectdate"));
        // The new bill applies for what the old one still waited to pay. compareTo ignores
        // BigDecimal scale.
        assertEquals(0, next.getBigDecimal("applyamt").compareTo(old.getBigDecimal("waitpayamt")));
        assertEquals("noschedule", bill(1051).getString("schedulstatus"));

        assertTrue(op(S, "canceltransnext", new Object[]{1050L}).isSuccess());
        assertEquals("noschedule", bill(1050).getString("schedulstatus"));
        // Undo resets the forward link to 0 and deletes the next bill.
        assertEquals(0L, bill(1050).getLong("nextscheduleid"));
        assertNull(bill(next.getLong("id")));

        // a bill due in the last period set up (P3) has no next period: it does not go back to the current one
        DynamicObject late = bill(1050);
        late.set("expectdate", DateUtils.getNextDay(DateUtils.getCurrentDate(), 8));
        SaveServiceHelper.save(new DynamicObject[]{late});
        assertTrue(errors(op(S, "transnext", new Object[]{1050L})).contains("未找到下一个排程期间，不能转下期"));
        assertEquals("noschedule", bill(1050).getString("schedulstatus"));
    }

    @Test
    void undoRefusedWhenNextBillScheduledOrBillLockedByProcessor() {
        // The next bill of 1052 (1053) is still unscheduled, so undo succeeds and removes it.
        assertTrue(op(S, "canceltransnext", new Object[]{1052L}).isSuccess());
        assertNull(bill(1053));
        // Both refusals come from a single call. Neither next bill is deleted, and 1056 stays
        // tonext.
        String e = errors(op(S, "canceltransnext", new Object[]{1054L, 1056L}));
        assertTrue(e.contains("状态为未排程时，才允许撤销转下期"), e);
        assertTrue(e.contains("已被排程处理单锁定"), e);
        assertNotNull(bill(1055));
        assertNotNull(bill(1057));
        assertEquals("tonext", bill(1056).getString("schedulstatus"));
    }

    @Test
    void differenceSplitMovesTheUnscheduledRestToANewBill() {
        OperationResult r = op(S, "diffsplit", new Object[]{1060L});
        assertTrue(r.isSuccess(), errors(r));
        DynamicObject original = bill(1060);
        // The split moves the unscheduled balance of 2000: the original keeps 3000 in applyamt and
        // waitpayamt, the new bill gets 2000, and together they hold 5000.
        assertAmount(3000, original, "applyamt");
        assertAmount(0, original, "balanceamt");
        assertAmount(3000, original, "waitpayamt");
        DynamicObject split = QueryServiceHelper.queryOne(S, "id,billno,issplit,schedulstatus,applyamt,waitpayamt,paymentchannel",
                new QFilter[]{new QFilter("splitid", "=", 1060L)});
        assertTrue(split.getBoolean("issplit"));
        // The split bill gets a bill number of its own.
        assertFalse(split.getString("billno").isEmpty());
        assertEquals("noschedule", split.getString("schedulstatus"));
        assertAmount(2000, split, "applyamt");
        assertAmount(2000, split, "waitpayamt");
        assertEquals("counter", split.getString("paymentchannel"));
    }

    @Test
    void differenceSplitValidatorRefusals() {
        String e = errors(op(S, "diffsplit", new Object[]{1061L, 1062L, 1063L, 1064L}));
        assertTrue(e.contains("只有排程余额不等于0的排程单才能进行差额拆分"), e);
        assertTrue(e.contains("只有排程状态为已排程、付款中或已付款的排程单才能进行差额拆分"), e);
        assertTrue(e.contains("只有未转下期的排程单可以进行差额拆分"), e);
        assertTrue(e.contains("只有未冻结的排程单才能进行差额拆分"), e);
        // Not one of the four refused ids produced a split bill.
        assertFalse(QueryServiceHelper.exists(S, new QFilter[]{new QFilter("issplit", "=", true)}));
    }
}
