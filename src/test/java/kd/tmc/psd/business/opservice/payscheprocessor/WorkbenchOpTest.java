/*
 * Tests the workbench operations on psd_schebillcalc 6001, the calculation bill for processor
 * 5001, with edited rows passed as a serialized key_payschemodel parameter. rows() builds the rows
 * the way the workbench holds them and fills 1301 by fund. calcOp runs an operation with or
 * without those rows. The main test runs save, submit, unsubmit, audit, unaudit and calcunaudit in
 * order, so each step starts from the state the previous one left. The other tests cover merged
 * rows that are also listed for deletion, the draft and date checks, and the cases where unaudit
 * is refused.
 */
package kd.tmc.psd.business.opservice.payscheprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.psd.business.PsdTestBase;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.service.impl.PayScheServiceImpl;

/** The workbench's operations on psd_schebillcalc 6001 (processor 5001): save, submit, unsubmit, audit, unaudit, calcunaudit. */
class WorkbenchOpTest extends PsdTestBase {

    @BeforeEach
    void data() throws Exception {
        // Both fixtures are reloaded before each test, so each test starts with processor 5001 in
        // status A.
        load("sche/base.json");
        load("sche/processor.json");
    }

    /** The rows as the workbench holds them (merged virtual rows left out), 1301 scheduled in full by fund. */
    private static List<PayScheCalcModel> rows() {
        // The rows come from the processor service for 5001. Merged virtual rows are removed so
        // that only real bill rows are sent.
        List<PayScheCalcModel> rows = new PayScheServiceImpl().loadProcessor(5001L).getResult();
        rows.removeIf(PayScheCalcModel::isArchiveMerger);
        for (PayScheCalcModel row : rows) {
            if (row.getScheId() == 1301L) {
                scheduleByFund(row, 100);
            }
        }
        return rows;
    }

    /** Fills a row as scheduled by fund from the bank account 41 over the bei channel. */
    private static void scheduleByFund(PayScheCalcModel row, int amount) {
        row.setScheAmt(new BigDecimal(amount));
        row.setSettleTypeId(11L);
        row.setAcctBankType("bd_accountbanks");
        row.setAcctBankId(41L);
        row.setPayChannel("bei");
        // After the row is filled, the row's balance is recalculated, so its derived amounts agree
        // with the new scheduled amount.
        row.reCalcBalance(2);
    }

    private static OperationResult calcOp(String opKey, List<PayScheCalcModel> rows) {
        // A null list sends no key_payschemodel parameter, so the operation works only from what
        // is stored.
        return rows == null ? op("psd_schebillcalc", opKey, new Object[]{6001L})
                : op("psd_schebillcalc", opKey, new Object[]{6001L}, "key_payschemodel=" + PayScheCalcModel.serializeList(rows));
    }

    private static String status(long billId) {
        return bill(billId).getString("schedulstatus");
    }

    private static String procStatus() {
        return load("psd_schedealbill", 5001L).getString("billstatus");
    }

    @Test
    void saveSubmitUnsubmitAuditAndUnauditFromTheWorkbench() {
        OperationResult r = calcOp("save", rows());
        assertTrue(r.isSuccess(), errors(r));
        DynamicObject one = bill(1301L);
        assertAmount(100, one, "amount");
        assertEquals(11L, one.getDynamicObject("settletype").getLong("id"));
        assertEquals("bei", one.getString("paymentchannel"));
        // Fully scheduled by fund: waitpayamt takes the 100 and nothing is left in balanceamt.
        assertAmount(100, one, "waitpayamt");
        assertAmount(0, one, "balanceamt");
        assertEquals("scheduling", one.getString("schedulstatus"));
        // Saving from the workbench also writes the description "week 50" onto the processor.
        assertEquals("week 50", load("psd_schedealbill", 5001L).getString("description"));
        assertEquals("A", procStatus());
        // the receive bill offset on the workbench row is locked for the bill
        DynamicObject rec = load("cas_recbill_f7", 100L);
        // Saving locks receive bill 100 for 1301, with the bill id stored as text in
        // usesourcebill.
        assertTrue(rec.getBoolean("isused"));
        assertEquals("1301", rec.getString("usesourcebill"));

        r = calcOp("submit", rows());
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("B", procStatus());
        // The submit increments adjustcount, which reads 1 after this first submit.
        assertEquals(1, load("psd_schedealbill", 5001L).getInt("adjustcount"));
        assertTrue(calcOp("unsubmit", null).isSuccess());
        assertEquals("A", procStatus());

        assertTrue(calcOp("audit", null).isSuccess());
        assertEquals("C", procStatus());
        one = bill(1301L);
        assertEquals("yetschedule", one.getString("schedulstatus"));
        assertAmount(100, one, "checkamt");
        // 1302 keeps the 80 posted on audit (fund 50 plus draft 30), and the empty 1303 falls back
        // to noschedule.
        assertAmount(80, bill(1302L), "checktotalamt");
        assertEquals("noschedule", status(1303L));

        r = calcOp("unaudit", null);
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("A", procStatus());
        one = bill(1301L);
        assertEquals("scheduling", one.getString("schedulstatus"));
        assertAmount(0, one, "checkamt");
        assertAmount(0, one, "nopayamt");

        // the other unaudit: sets the processor back to saved itself
        assertTrue(calcOp("audit", null).isSuccess());
        // Unlike unaudit, calcunaudit is checked to set the processor back to A itself, and it
        // also clears 1302's check totals.
        r = calcOp("calcunaudit", null);
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("A", procStatus());
        assertEquals("scheduling", status(1302L));
        assertAmount(0, bill(1302L), "checktotalamt");
    }

    @Test
    void saveTakesAMergedRowAlsoListedAmongTheDeletedOnes() {
        List<PayScheCalcModel> rows = new PayScheServiceImpl().loadProcessor(5001L).getResult();
        List<PayScheCalcModel> merged = new ArrayList<>();
        for (PayScheCalcModel row : rows) {
            // 1303 and every merged row are scheduled with 10. Each merged row is also collected
            // so it can be sent again as a row to delete.
            if (row.getScheId() == 1303L || row.isArchiveMerger()) {
                scheduleByFund(row, 10);
            }
            if (row.isArchiveMerger()) {
                merged.add(row);
            }
        }
        // The merged rows appear in both key_payschemodel and deleteScheduleBillList. Save must
        // still succeed and store 1303's amount.
        OperationResult r = op("psd_schebillcalc", "save", new Object[]{6001L}, "key_payschemodel=" + PayScheCalcModel.serializeList(rows),
                "deleteScheduleBillList=" + PayScheCalcModel.serializeList(merged));
        assertTrue(r.isSuccess(), errors(r));
        assertAmount(10, bill(1303L), "amount");
    }

    @Test
    void saveAndSubmitRefuseUnequalDraftAmountsAndPastExpectDates() {
        List<PayScheCalcModel> rows = rows();
        for (PayScheCalcModel row : rows) {
            if (row.getScheId() == 1302L) {
                // without a receive bill offset the draft amounts must add up
                row.setBillDibs(false);
                row.getPayScheDraftInfos().get(0).setTransferAmt(new BigDecimal(20));
            }
        }
        OperationResult r = calcOp("save", rows);
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("PSB-32 排程单对应的票面信息内的票据转让金额与排票金额不相等"), errors(r));
        // The refused save writes nothing, so 1301 still has amount 0 even though the rows gave it
        // 100.
        assertAmount(0, bill(1301L), "amount");
        // a draft info without a transfer amount is reported, not a crash
        rows.stream().filter(row -> row.getScheId() == 1302L).forEach(row -> row.getPayScheDraftInfos().get(0).setTransferAmt(null));
        r = calcOp("save", rows);
        assertTrue(errors(r).contains("PSB-32 排程单对应的票面信息内的票据转让金额必须大于0"), errors(r));

        rows = rows();
        for (PayScheCalcModel row : rows) {
            if (row.getScheId() == 1301L) {
                // 1301's expect date is moved two days into the past, which submit must reject
                // while leaving the processor in A.
                row.setExpectDate(new Date(System.currentTimeMillis() - 2L * 24 * 3600 * 1000));
            }
        }
        r = calcOp("submit", rows);
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("PSB-31”的排程付款日期不能早于当前日期"), errors(r));
        assertEquals("A", procStatus());

        // a row from a pay apply bill that allows no partial payment, scheduled by fund and draft at once
        DynamicObject calc = load("psd_schebillcalc", 6001L);
        // An entry is added straight to calc bill 6001 for pay apply bill FKSQ-1. It has both a
        // fund amount (50) and a draft amount (30), which is the split this source type does not
        // allow.
        DynamicObject row = calc.getDynamicObjectCollection("entryentity").addNew();
        row.set("e_sourcebilltype", "cas_payapplybill");
        row.set("e_sourcebillnumber", "FKSQ-1");
        row.set("e_amount", 50);
        row.set("e_draftamt", 30);
        SaveServiceHelper.save(new DynamicObject[]{calc});
        r = calcOp("save", rows());
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("资金付款申请单不允许拆分"), errors(r));
    }

    @Test
    void unauditIsRefusedForPaidBillsEndedPeriodsAndOtherOpenProcessors() {
        // The processor is audited first, so each unaudit below starts from status C.
        assertTrue(calcOp("audit", null).isSuccess());
        DynamicObject two = bill(1302L);
        two.set("schedulstatus", "paying");
        SaveServiceHelper.save(new DynamicObject[]{two});
        // A paying bill blocks both unaudit and calcunaudit.
        assertTrue(errors(calcOp("unaudit", null)).contains("PSB-32”状态为“"), "paying");
        assertTrue(errors(calcOp("calcunaudit", null)).contains("PSB-32”状态为“"), "paying");
        two.set("schedulstatus", "afreshsche");
        SaveServiceHelper.save(new DynamicObject[]{two});
        // only the calcunaudit version also blocks re-scheduled bills
        assertTrue(errors(calcOp("calcunaudit", null)).contains("PSB-32”状态为“"), "afreshsche");
        // afreshsche blocks only calcunaudit. Plain unaudit succeeds, and a new audit restores
        // status C for the next checks.
        assertTrue(calcOp("unaudit", null).isSuccess());
        assertTrue(calcOp("audit", null).isSuccess());

        DynamicObject period = load("psd_schedule_period", 62L);
        // Period 62 is given an end date two days in the past, so the current time falls outside
        // the processor's period and unaudit is refused.
        period.set("enddate", new Date(System.currentTimeMillis() - 2L * 24 * 3600 * 1000));
        SaveServiceHelper.save(new DynamicObject[]{period});
        assertTrue(errors(calcOp("unaudit", null)).contains("当前时间不在排程处理单排程周期内"));

        DynamicObject other = load("psd_schedealbill", 5001L);
        // A second processor, PROC-2, is saved in status A for the same company 100 in period 61,
        // and its existence alone refuses the unaudit.
        DynamicObject open = new DynamicObject(other.getDynamicObjectType());
        open.set("billno", "PROC-2");
        open.set("billstatus", "A");
        open.set("company", 100L);
        open.set("scheduleperiod", 61L);
        SaveServiceHelper.save(new DynamicObject[]{open});
        assertTrue(errors(calcOp("unaudit", null)).contains("该组织下存在未审核的付款排程处理单"));
        // After all these refusals, processor 5001 is still audited.
        assertEquals("C", procStatus());
    }
}
