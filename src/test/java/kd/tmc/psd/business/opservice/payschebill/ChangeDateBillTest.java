/*
 * Exercises the save, audit and delete operations of the date-change record psd_changedatebill
 * against schedule bills that are reloaded from life/bills.json before every test. Each test runs
 * the operations and then reads the affected schedule bills back to check what the record writes
 * onto them: status, record number and id, and the has-change-date flag. Saving 7002 after 7001
 * puts bill 1002 under two records, which shows how record numbers add up and how deleting one
 * record keeps the other's claim. One test holds a bill's mutex from a second thread, so the save
 * meets a lock it does not own.
 */
package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.psd.business.PsdTestBase;

/**
 * The date-change record psd_changedatebill: save, audit, delete. Data life/bills.json: record 7001 (GQ-1) moves
 * bills 1001 (to 2024-03-10) and 1002 (to 2024-03-12), both noschedule; record 7002 (GQ-2) moves 1002 again.
 */
class ChangeDateBillTest extends PsdTestBase {

    private static final String REC = "psd_changedatebill";
    private static final String BILL = "psd_schedulebill";

    /**
     * Every test starts again from the loaded data, so tests that need 7001 or 7002 saved run that
     * save themselves first.
     */
    @BeforeEach
    void data() throws Exception {
        load("life/bills.json");
    }

    /**
     * Takes the record object rather than an id, for records built or changed in memory that the
     * store does not yet hold.
     */
    private static OperationResult save(DynamicObject record) {
        return op(REC, "save", new DynamicObject[]{record});
    }

    /**
     * Comparing as yyyy-MM-dd text ignores the time part of the stored date; a new formatter per
     * call avoids sharing a SimpleDateFormat, which is not thread-safe.
     */
    private static String day(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    @Test
    void saveMarksBillsAndStoresTheirStatus() {
        assertTrue(op(REC, "save", new Object[]{7001L}).isSuccess());
        // Both rows of 7001 mark their bills, and the record id is stored as text, so it reads
        // back as "7001".
        for (long id : new long[]{1001, 1002}) {
            DynamicObject bill = bill(id);
            assertEquals("changedate", bill.getString("schedulstatus"));
            assertEquals("GQ-1", bill.getString("changedaterecordno"));
            assertEquals("7001", bill.getString("changedaterecordid"));
            assertTrue(bill.getBoolean("isexistchangedate"));
        }
        // The record's row keeps the bill's status from before the change, noschedule here, which
        // is what audit and delete later give back to the bill.
        assertEquals("noschedule", load(REC, 7001).getDynamicObjectCollection("entryentity").get(0).getString("schedulstatus"));
        assertTrue(op(REC, "save", new Object[]{7002L}).isSuccess());
        // Bill 1002 is on both records, so its record numbers are joined with a comma in save
        // order: GQ-1, then GQ-2.
        assertEquals("GQ-1,GQ-2", bill(1002).getString("changedaterecordno"));
        // a new record, as the form hands it in, gets its id before the services run; saved again, it stays the one
        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject(REC);
        fresh.set("billno", "GQ-3");
        DynamicObject row = fresh.getDynamicObjectCollection("entryentity").addNew();
        row.set("schbillid", 1003L);
        row.set("newdate", "2024-03-15");
        OperationResult r = save(fresh);
        assertTrue(r.isSuccess(), errors(r));
        assertTrue(save(load(REC, (Long) fresh.getPkValue())).isSuccess());
        assertEquals(String.valueOf(fresh.getPkValue()), bill(1003).getString("changedaterecordid"));
    }

    @Test
    void resaveRestoresDroppedBill() {
        op(REC, "save", new Object[]{7001L});
        DynamicObject record = load(REC, 7001);
        // Dropping 1002's row and saving again must undo the marks on 1002 only: status back to
        // noschedule, record number empty, flag false, while 1001 stays changedate.
        record.getDynamicObjectCollection("entryentity").removeIf(r -> r.getLong("schbillid") == 1002L);
        assertTrue(save(record).isSuccess());
        DynamicObject dropped = bill(1002);
        assertEquals("noschedule", dropped.getString("schedulstatus"));
        assertEquals("", dropped.getString("changedaterecordno"));
        assertFalse(dropped.getBoolean("isexistchangedate"));
        assertEquals("changedate", bill(1001).getString("schedulstatus"));
    }

    @Test
    void saveRefusedWhileAnotherUserHoldsTheBill() throws Exception {
        // The mutex is requested from a separate thread under the changedateop key, so the test
        // thread's own save finds bill 1001 already held.
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            // get() waits until the lock is taken; without it the save could run before the mutex
            // exists.
            other.submit(() -> MutexServiceHelper.batchRequest(Arrays.asList("1001"), BILL, "changedateop")).get();
            OperationResult r = op(REC, "save", new Object[]{7001L});
            assertTrue(errors(r).contains("排程单正在被其他用户操作"));
            // Only 1001 is locked, yet 1002 also stays noschedule, so the refused save marks
            // neither bill.
            assertEquals("noschedule", bill(1001).getString("schedulstatus"));
            assertEquals("noschedule", bill(1002).getString("schedulstatus"));
        } finally {
            // The release runs on the same thread with the same key, so the lock is not left held
            // for later tests.
            other.submit(() -> MutexServiceHelper.batchRelease(Arrays.asList("1001"), BILL, "changedateop")).get();
            other.shutdown();
        }
    }

    @Test
    void saveValidator() {
        DynamicObject record = load(REC, 7001);
        DynamicObject row = record.getDynamicObjectCollection("entryentity").get(0);
        // A new date equal to the old one is enough for the validator to refuse the save.
        row.set("newdate", row.getDate("olddate"));
        assertTrue(errors(save(record)).contains("变更后排程付款日期不得等于变更前排程付款日期。"));

        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject(REC);
        fresh.set("billno", "GQ-N");
        // Bills 1004 (paying) and 1005 (merged) each break one state rule; the dates are copied
        // from 7001 so that the bill states are the only fault.
        for (long id : new long[]{1004, 1005}) {
            DynamicObject r = fresh.getDynamicObjectCollection("entryentity").addNew();
            r.set("schbillid", id);
            r.set("olddate", row.getDate("olddate"));
            r.set("newdate", load(REC, 7001).getDynamicObjectCollection("entryentity").get(0).getDate("newdate"));
        }
        String refused = errors(save(fresh));
        assertTrue(refused.contains("只有未排程或已排程的排程单才能发起改期。"), refused);
        assertTrue(refused.contains("排程单已合并，无法发起改期。"), refused);
        // A refused save leaves 1004 in its paying state.
        assertEquals("paying", bill(1004).getString("schedulstatus"));
    }

    @Test
    void auditGivesBackStatusAndNewDate() {
        op(REC, "save", new Object[]{7001L});
        // Audit needs the record saved first; afterwards the record's status is "C".
        assertTrue(op(REC, "audit", new Object[]{7001L}).isSuccess());
        assertEquals("C", load(REC, 7001).getString("billstatus"));
        DynamicObject bill = bill(1001);
        // Audit gives each bill the status stored on its row and writes the row's new date into
        // expectdate: 1001 gets 2024-03-10 and 1002 gets 2024-03-12.
        assertEquals("noschedule", bill.getString("schedulstatus"));
        assertEquals("2024-03-10", day(bill.getDate("expectdate")));
        assertEquals("2024-03-12", day(bill(1002).getDate("expectdate")));
    }

    @Test
    void deleteRestoresBillsAndClearsFlagWhenNoRecordLeft() {
        op(REC, "save", new Object[]{7001L});
        op(REC, "save", new Object[]{7002L});
        // After 7001 is deleted, 1001 has no record left and is fully cleared, while 1002 keeps
        // only GQ-2 with 7002's id and its flag stays true.
        assertTrue(op(REC, "delete", new Object[]{7001L}).isSuccess());
        DynamicObject bill = bill(1001);
        assertEquals("noschedule", bill.getString("schedulstatus"));
        assertEquals("", bill.getString("changedaterecordno"));
        assertFalse(bill.getBoolean("isexistchangedate"));
        DynamicObject held = bill(1002);
        assertEquals("GQ-2", held.getString("changedaterecordno"));
        assertEquals("7002", held.getString("changedaterecordid"));
        assertTrue(held.getBoolean("isexistchangedate"));
    }
}
