package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.psd.business.PsdTestBase;

/** afreshsche on psd_schedulebill: a new scheduling bill per old one, the old one afreshsche, its draft and receive bill released. */
class AfreshScheTest extends PsdTestBase {

    @BeforeEach
    void data() throws Exception {
        load("sche/base.json");
        load("sche/afresh.json");
    }

    private static DynamicObject[] copiesOf(long oldId) {
        // Copies are found by sourcescheduleid, which the reschedule sets to the old bill's id.
        return BusinessDataServiceHelper.load("psd_schedulebill", "schedulstatus,schedealid,amount,draftamt,settletype,acctbank,paymentchannel,isbilldibs,draftinfoentry",
                new QFilter[]{new QFilter("sourcescheduleid", "=", oldId)});
    }

    @Test
    void rescheduleCopiesTheBillAndReleasesItsDraftAndReceiveBill() {
        OperationResult r = op("psd_schedulebill", "afreshsche", new Object[]{1201L});
        assertTrue(r.isSuccess(), errors(r));
        DynamicObject old = bill(1201L);
        assertEquals("afreshsche", old.getString("schedulstatus"));
        // The old bill gives up its payment number and draft numbers.
        assertEquals("", old.getString("paymentno"));
        assertTrue(old.getDynamicObjectCollection("draftno").isEmpty());
        DynamicObject[] copies = copiesOf(1201L);
        assertEquals(1, copies.length);
        DynamicObject copy = copies[0];
        assertEquals("scheduling", copy.getString("schedulstatus"));
        // The copy starts unscheduled: no deal id, no amounts, no draft rows and no receive-bill
        // offset.
        assertEquals(0L, copy.getLong("schedealid"));
        assertAmount(0, copy, "amount");
        assertAmount(0, copy, "draftamt");
        assertFalse(copy.getBoolean("isbilldibs"));
        assertEquals(0, copy.getDynamicObjectCollection("draftinfoentry").size());
        // settle type, account and channel come back from the applied ones
        assertEquals(11L, copy.getDynamicObject("settletype").getLong("id"));
        assertEquals(41L, copy.getDynamicObject("acctbank").getLong("id"));
        assertEquals("counter", copy.getString("paymentchannel"));
        // the draft lock is given back, the receive bill is free
        assertAmount(100, load("cdm_draftbillf7", 91L), "availableamount");
        assertEquals("delete", load("cdm_draftlocklog", 95L).getString("status"));
        assertFalse(load("cas_recbill_f7", 96L).getBoolean("isused"));
    }

    @Test
    void rescheduleOfAMergedBatchKeepsEveryBillOfIt() {
        // master 81001 holds the batch's draft; 81002 of the same batch is rescheduled with it
        OperationResult r = op("psd_schedulebill", "afreshsche", new Object[]{81001L, 81002L});
        assertTrue(r.isSuccess(), errors(r));
        for (long id : new long[]{81001L, 81002L}) {
            assertEquals("afreshsche", bill(id).getString("schedulstatus"));
            assertEquals(1, copiesOf(id).length);
        }
        // The batch's single draft is released once, which brings it back to 100.
        assertAmount(100, load("cdm_draftbillf7", 81091L), "availableamount");
    }

    @Test
    void aRefusedDraftReleaseUndoesTheReschedule() {
        // the draft of 81003 is gone from the draft module: the release is refused, 1201's with it
        OperationResult r = op("psd_schedulebill", "afreshsche", new Object[]{1201L, 81003L});
        for (long id : new long[]{1201L, 81003L}) {
            assertEquals("yetschedule", bill(id).getString("schedulstatus"));
            assertEquals(0, copiesOf(id).length);
        }
        // Each failed bill is reported under its own bill number.
        assertTrue(errors(r).contains("【PSB-21】排程单票据释放失败") && errors(r).contains("【PSB-81003】排程单票据释放失败"), errors(r));
        // 1201 keeps its draft lock and its receive bill
        assertEquals("process", load("cdm_draftlocklog", 95L).getString("status"));
        assertTrue(load("cas_recbill_f7", 96L).getBoolean("isused"));
    }

    @Test
    void rescheduleIsRefusedForMixedOrgsOtherStatusesAndFrozenBills() {
        OperationResult r = op("psd_schedulebill", "afreshsche", new Object[]{1201L, 1203L});
        // A mixed-org selection is refused as a whole, so 1201 stays yetschedule as well.
        assertTrue(errors(r).contains("所选数据来自多个组织"), errors(r));
        r = op("psd_schedulebill", "afreshsche", new Object[]{1204L});
        String msg = errors(r);
        // Both refusal reasons for 1204 appear in the same message.
        assertTrue(msg.contains("只有已排程未付款的排程单允许发起重排") && msg.contains("排程单已冻结"), msg);
        assertEquals("yetschedule", bill(1201L).getString("schedulstatus"));
        assertEquals(0, copiesOf(1201L).length + copiesOf(1204L).length);
    }

    @Test
    void aReceiveBillThatCannotBeReleasedUndoesTheRescheduleOfTheWholeBatch() {
        // the master alone is chosen: its batch comes along; its receive bill REC-2 is held by another schedule
        DynamicObject master = bill(81001L);
        // The master is marked as offset by receive bill 97, which another schedule holds.
        master.set("isbilldibs", true);
        master.set("dibsbalance", 97L);
        SaveServiceHelper.save(new DynamicObject[]{master});
        // The result is not checked; only the unchanged bills matter here.
        op("psd_schedulebill", "afreshsche", new Object[]{81001L});
        for (long id : new long[]{81001L, 81002L}) {
            assertEquals("yetschedule", bill(id).getString("schedulstatus"));
            assertEquals(0, copiesOf(id).length);
        }
    }

    @Test
    void aReceiveBillThatCannotBeReleasedUndoesTheReschedule() {
        // REC-2 is held by another schedule: the release fails
        OperationResult r = op("psd_schedulebill", "afreshsche", new Object[]{1202L});
        assertTrue(errors(r).contains("REC-2"), errors(r));
        assertEquals("yetschedule", bill(1202L).getString("schedulstatus"));
        assertEquals(0, copiesOf(1202L).length);
        assertTrue(load("cas_recbill_f7", 97L).getBoolean("isused"));
    }
}
