/*
 * Calls the pay-schedule RPC API through the business-service dispatcher, or registers it as a
 * branch of an EC distributed transaction. It then checks how schedule bills, draft lock logs and
 * cached back-bill values change. Each test reloads the rpc/paysche.json fixture before it runs.
 * Helpers build the payBillIds/status request text, change a pay bill's status through the save
 * service, read back lock logs and turn entry rows into payId:billType strings. Several tests make
 * the save fail by setting the company column to null with SQL, which shows how each entry point
 * reports and rolls back the failure.
 */
package kd.tmc.psd.business.service.paysche.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.psd.business.PsdTestBase;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayBillBackResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayScheRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.RpcStatus;

/**
 * The RPC API as the cash module calls it (service "tmc/psd/payScheRpcApi", or as an EC branch).
 * Data: bill 1001 paid by fund pay bill 2001 (paid, "D") and draft pay bill 2011 (not yet, "C", holding draft 5001
 * by lock log 6001); bill 1002 whose header points at pay bill 2021; bill 1003 paid by fund pay bill 2031 (which also
 * holds draft 5003 by log 6003, the bill holding no draft of its own).
 */
class PayScheRpcApiTest extends PsdTestBase {

    @BeforeEach
    void data() throws Exception {
        load("rpc/paysche.json");
    }

    /**
     * The arguments go to the service method as its positional parameters, and the return value is
     * whatever that method returns, often JSON text that the caller parses.
     */
    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("tmc", "psd", "payScheRpcApi", method, args);
    }

    private static String payBills(String ids, String status) {
        // Builds text such as {"payBillIds":"[2001]","status":"TS"}, where the ids are a JSON
        // array held inside a string value, not a nested array.
        return "{\"payBillIds\":\"" + ids + "\",\"status\":\"" + status + "\"}";
    }

    private static void setPayBillStatus(long payBillId, String status) {
        // Loads the pay bill, sets billstatus and saves it, so the API sees the new status the
        // next time it reads the pay bill.
        DynamicObject payBill = load("cas_paybill", payBillId);
        payBill.set("billstatus", status);
        SaveServiceHelper.save(new DynamicObject[]{payBill});
    }

    private static List<String> rowTypes(DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entrys");
        String[] types = new String[rows.size()];
        for (int i = 0; i < types.length; i++) {
            // Each row becomes payId:billType, for example 2001:paybill, so comparing lists checks
            // both the order and the type of the rows.
            types[i] = rows.get(i).getLong("e_payid") + ":" + rows.get(i).getString("e_billtype");
        }
        return Arrays.asList(types);
    }

    private static DynamicObject lockLog(long id) {
        return load("cdm_draftlocklog", id);
    }

    @Test
    void payWritesPayInfoAndSetsYetpayOnceAllLinkedPayBillsArePaid() {
        // An empty JSON array means the call reported no failure for any schedule bill.
        assertEquals("[]", call("pay", payBills("[2001]", "TS")));
        DynamicObject bill = bill(1001);
        assertEquals("paying", bill.getString("schedulstatus"), "draft pay bill 2011 is not paid yet");
        assertEquals("FK-2001", bill.getString("paymentno"));
        assertEquals("D", bill.getString("paybillstatus"), "TS is stored as paid");
        assertAmount("0", bill, "nopayamt");
        assertEquals("", bill.getString("draftpayno"));
        // saving through psd_schedulebill leaves the bill's draft lock alone
        assertEquals(1, bill.getDynamicObjectCollection("draftinfoentry").size());
        assertEquals(2011L, lockLog(6001).getLong("sourcebillid"));
        assertEquals("process", lockLog(6001).getString("status"));

        // Only after 2011 is also paid (D) does the second pay call find every linked pay bill
        // paid and move bill 1001 to yetpay.
        setPayBillStatus(2011, "D");
        assertEquals("[]", call("pay", payBills("[2011]", "TS")));
        bill = bill(1001);
        assertEquals("yetpay", bill.getString("schedulstatus"));
        assertEquals("FK-2011", bill.getString("draftpayno"));
        assertEquals("D", bill.getString("draftpaystatus"));
        assertAmount("0", bill, "draftnopayamt");
    }

    @Test
    void cancelPayGoesBackToPayingOnlyWhenNotAllArePaid() {
        DynamicObject bill = bill(1001);
        // Starting from yetpay lets the test show that cancelPay leaves the status alone while
        // every linked pay bill is still paid.
        bill.set("schedulstatus", "yetpay");
        SaveServiceHelper.save(new DynamicObject[]{bill});

        setPayBillStatus(2011, "D");
        call("cancelPay", payBills("[2011]", "D"));
        assertEquals("yetpay", bill(1001).getString("schedulstatus"), "all paid: stays yetpay");

        // With 2011 back at C, not all pay bills are paid, so cancelPay returns the bill to paying
        // and copies C into draftpaystatus.
        setPayBillStatus(2011, "C");
        call("cancelPay", payBills("[2011]", "C"));
        bill = bill(1001);
        assertEquals("paying", bill.getString("schedulstatus"));
        assertEquals("C", bill.getString("draftpaystatus"));
    }

    @Test
    void executeAsEcBranchSyncsFieldsOnlyOrPays() {
        setPayBillStatus(2011, "D");
        // The EC session collects branches, and the API runs when commit is called.
        ECSession ec = DtxFactory.createEC("cas_paybill_pay");
        ec.begin();
        // The CommonParam's operation key selects the method, and the key with the same name
        // carries that method's request text.
        ec.register("tmc", "psd", "payScheRpcApi",
                new CommonParam().put("operation", "synPaySche").put("synPaySche", payBills("[2001,2011]", "TS")), "2001", null);
        ec.commit();
        DynamicObject bill = bill(1001);
        assertEquals("paying", bill.getString("schedulstatus"), "synPaySche writes fields only");
        assertEquals("D", bill.getString("paybillstatus"));
        assertEquals("D", bill.getString("draftpaystatus"));

        // The same session is begun again for a second branch: paying 2011, which is now paid,
        // completes the set and moves the bill to yetpay.
        ec.begin();
        ec.register("tmc", "psd", "payScheRpcApi",
                new CommonParam().put("operation", "pay").put("pay", payBills("[2011]", "TS")), "2011", null);
        ec.commit();
        assertEquals("yetpay", bill(1001).getString("schedulstatus"));
    }

    @Test
    void failedSaveIsRolledBackAndReported() {
        // a bill without company makes the save service fail
        DB.execute("update t_psd_schedulebill set fcompany = null where fid = 1003");
        // For a failed save, pay returns a result list instead of throwing: it holds one entry per
        // failed schedule bill, with its id, ROLLBACK status and an error message that starts with
        // the save-failure text.
        List<PayScheRpcResult> results = JSON.parseArray((String) call("pay", payBills("[2031]", "TS")), PayScheRpcResult.class);
        assertEquals(1, results.size());
        assertEquals(1003L, results.get(0).getPayScheId().longValue());
        assertEquals(RpcStatus.ROLLBACK, results.get(0).getStatus());
        assertTrue(results.get(0).getErrMsg().startsWith("付款排程单保存失败"), results.get(0).getErrMsg());
        // paybillstatus is still C, which shows that none of the pay write reached the database.
        assertEquals("C", bill(1003).getString("paybillstatus"), "nothing saved");
    }

    @Test
    void failedSaveFailsTheChargeBackTheEcBranchAndTheBackPayBill() {
        DB.execute("update t_psd_schedulebill set fcompany = null where fid in (1002, 1003)");
        // Unlike pay, chargeBack reports the same save failure by throwing a KDException.
        KDException e = assertThrows(KDException.class, () -> call("chargeBack", "{\"payBillIds\":\"[2021]\"}"));
        assertTrue(e.getMessage().startsWith("付款排程单保存失败"), e.getMessage());

        ECSession ec = DtxFactory.createEC("cas_paybill_pay");
        ec.begin();
        ec.register("tmc", "psd", "payScheRpcApi",
                new CommonParam().put("operation", "pay").put("pay", payBills("[2031]", "TS")), "2031", null);
        // As an EC branch, the same pay failure makes commit throw, so the distributed transaction
        // fails instead of returning a result list.
        assertThrows(KDException.class, ec::commit);

        // backPayBill takes the pay bill id, the pay bill type, the draft ids and the schedule
        // bill ids as separate string arguments, each list written as JSON text. On failure it
        // returns no old bill ids, and bill 1003 keeps its paying status.
        PayBillBackResult result = JSON.parseObject((String) call("backPayBill", "2031", "1", "[]", "[1003]"), PayBillBackResult.class);
        assertFalse(result.getSuccess());
        assertTrue(result.getErrMsg().startsWith("付款排程单保存失败"), result.getErrMsg());
        assertNull(result.getOldPaySchBillIdList());
        assertEquals("paying", bill(1003).getString("schedulstatus"));
    }

    @Test
    void chargeBackMarksTheBillsOfThePayBillChargedBack() {
        // Only bills whose header points at pay bill 2021 are charged back; bill 1003 is linked to
        // 2031 and stays paying.
        call("chargeBack", "{\"payBillIds\":\"[2021]\"}");
        DynamicObject bill = bill(1002);
        assertEquals("yetchargeback", bill.getString("schedulstatus"));
        assertEquals("", bill.getString("paymentno"));
        assertEquals("", bill.getString("paybillstatus"));
        assertEquals(0L, bill.getLong("payid"));
        assertEquals(0L, bill.getLong("payentryid"));
        assertAmount("1500", bill, "applyamt");
        assertEquals("paying", bill(1003).getString("schedulstatus"));
    }

    @Test
    void backPayBillReturnsAFundOnlyBillToScheduledAndReleasesThePayBillsDrafts() {
        // Type 1 with draft 5003 returns the fund-only bill 1003. The bill is updated in place, so
        // it appears in the old list and no new bill is split off.
        PayBillBackResult result = JSON.parseObject((String) call("backPayBill", "2031", "1", "[5003]", "[1003]"), PayBillBackResult.class);
        assertEquals(Arrays.asList(1003L), result.getOldPaySchBillIdList());
        assertTrue(result.getNewPaySchBillIdList().isEmpty());
        assertNull(result.getErrMsg());
        DynamicObject bill = bill(1003);
        assertEquals("yetschedule", bill.getString("schedulstatus"));
        assertTrue(bill.getBoolean("iscasexitbill"));
        assertAmount("4000", bill, "waitpayamt");
        assertEquals(Arrays.asList("2031:schebill"), rowTypes(bill));
        // The values from before the change are cached under a key built from the pay bill id, and
        // backPayBillRollBack reads them from that key.
        assertNotNull(TmcCacheHelper.getSessionlessCacheInstance().get("TMC:PSD:BACKBILL:2031"), "old values kept");
        // the bill has no draft of its own: the pay bill's draft is released, not moved
        assertEquals("delete", lockLog(6003).getString("status"));
        assertEquals(2031L, lockLog(6003).getLong("sourcebillid"));
        assertAmount("800", load("cdm_draftbillf7", 5003), "availableamount");
    }

    @Test
    void backPayBillRollBackScheduleSplitsABillWithFundAndDraft() {
        // Bill 1001's applied 5000 is split: the 2000 given for it in backPayAmount stays on the
        // old bill with the returned draft, and the other 3000 moves to a new bill that pay bill
        // 2001 still pays.
        String request = "{\"backPayBillId\":2011,\"payBillType\":\"5\",\"draftIds\":[5001],\"schDataIdList\":[1001],"
                + "\"reason\":\"wrong draft\",\"backPayAmount\":{\"1001\":2000}}";
        PayBillBackResult result = JSON.parseObject((String) call("backPayBillRollBackSchedule", request), PayBillBackResult.class);
        assertEquals(Arrays.asList(1001L), result.getOldPaySchBillIdList());
        assertEquals(1, result.getNewPaySchBillIdList().size());

        // the old bill keeps the returned draft part and goes back to scheduled, in a new batch
        DynamicObject old = bill(1001);
        assertEquals("yetschedule", old.getString("schedulstatus"));
        assertEquals("wrong draft", old.getString("backreason"));
        assertAmount("2000", old, "applyamt");
        assertAmount("0", old, "amount");
        assertAmount("2000", old, "waitpayamt");
        assertEquals("", old.getString("paymentno"));
        assertFalse("100-B-0001".equals(old.getString("batchnum")));
        assertEquals(Arrays.asList("2011:schebill"), rowTypes(old));
        // the new bill carries the fund part, still being paid by 2001
        DynamicObject split = bill(result.getNewPaySchBillIdList().get(0));
        assertFalse("PSB-1001".equals(split.getString("billno")));
        assertEquals("paying", split.getString("schedulstatus"));
        assertAmount("3000", split, "applyamt");
        assertAmount("0", split, "draftamt");
        assertTrue(split.getDynamicObjectCollection("draftno").isEmpty());
        assertTrue(split.getDynamicObjectCollection("draftinfoentry").isEmpty());
        assertEquals(Arrays.asList("2001:paybill"), rowTypes(split));
        // the draft moves from the pay bill to the schedule bill
        assertEquals("psd_schedulebill", lockLog(6001).getString("sourcebilltype"));
        assertEquals(1001L, lockLog(6001).getLong("sourcebillid"));
    }

    @Test
    void backPayBillRollBackScheduleUndoesTheSplitWhenTheDraftMoveFails() {
        // the draft pay bill's draft row has lost its draft: moving the lock to the schedule bill throws
        DB.execute("update t_cas_paybill_cas_draftinfo set fdraftbillinfo = null where fid = 2011");
        String request = "{\"backPayBillId\":2011,\"payBillType\":\"5\",\"draftIds\":[5001],\"schDataIdList\":[1001],\"reason\":\"x\"}";
        PayBillBackResult result = JSON.parseObject((String) call("backPayBillRollBackSchedule", request), PayBillBackResult.class);
        // A null list of new bills reports that the split was undone.
        assertNull(result.getNewPaySchBillIdList());
        // the restore commits on its own although the draft move's transaction rolls back
        assertEquals(3, QueryServiceHelper.query("psd_schedulebill", "id", null).size(), "the split-off bill is deleted");
        DynamicObject old = bill(1001);
        assertEquals("paying", old.getString("schedulstatus"));
        // The old bill is back to its values from before the split, 5000 applied and 3000 amount,
        // and both pay bill rows are restored in order.
        assertAmount("5000", old, "applyamt");
        assertAmount("3000", old, "amount");
        assertEquals(Arrays.asList("2001:paybill", "2011:paybill"), rowTypes(old));
        assertEquals(2011L, lockLog(6001).getLong("sourcebillid"));
    }

    @Test
    void backPayBillRollBackRestoresTheSplitBillsAndDrafts() {
        String request = "{\"backPayBillId\":2011,\"payBillType\":\"5\",\"draftIds\":[5001],\"schDataIdList\":[1001],\"reason\":\"x\"}";
        PayBillBackResult result = JSON.parseObject((String) call("backPayBillRollBackSchedule", request), PayBillBackResult.class);

        // backPayBillRollBack takes only the pay bill id and restores from the values cached by
        // the backPayBillRollBackSchedule call above.
        call("backPayBillRollBack", "2011");
        // The split-off bill has been deleted, so loading it returns null.
        assertNull(bill(result.getNewPaySchBillIdList().get(0)));
        DynamicObject old = bill(1001);
        assertEquals("paying", old.getString("schedulstatus"));
        assertFalse(old.getBoolean("iscasexitbill"));
        assertAmount("5000", old, "applyamt");
        assertAmount("3000", old, "amount");
        assertEquals("FK-2001", old.getString("paymentno"));
        assertEquals("100-B-0001", old.getString("batchnum"));
        assertEquals(Arrays.asList("2001:paybill", "2011:paybill"), rowTypes(old));
        assertEquals("cas_paybill", lockLog(6001).getString("sourcebilltype"));
        assertEquals(2011L, lockLog(6001).getLong("sourcebillid"));

        // once the kept values are gone (after 300 s), a rollback does nothing
        call("backPayBill", "2031", "1", "[]", "[1003]");
        // Removing the key by hand has the same effect as expiry: the rollback finds no old
        // values, and bill 1003 stays yetschedule.
        TmcCacheHelper.getSessionlessCacheInstance().remove("TMC:PSD:BACKBILL:2031");
        call("backPayBillRollBack", "2031");
        assertEquals("yetschedule", bill(1003).getString("schedulstatus"));
    }

    @Test
    void backPayBillRollBackMovesTheDraftOfARowWithoutLockLogId() {
        String request = "{\"backPayBillId\":2011,\"payBillType\":\"5\",\"draftIds\":[5001],\"schDataIdList\":[1001],\"reason\":\"x\"}";
        call("backPayBillRollBackSchedule", request);
        // the bill's draft row kept no lock log id: the draft is known by the row's draft
        DynamicObject bill = bill(1001);
        bill.getDynamicObjectCollection("draftinfoentry").get(0).set("de_draftlogid", 0L);
        SaveServiceHelper.save(new DynamicObject[]{bill});

        call("backPayBillRollBack", "2011");
        assertEquals("cas_paybill", lockLog(6001).getString("sourcebilltype"));
        assertEquals(2011L, lockLog(6001).getLong("sourcebillid"));
    }

    @Test
    void queriesFindPayBillRowsOnly() {
        assertEquals(true, call("isSchePayBill", "2001"));
        assertEquals(false, call("isSchePayBill", "2041"), "a row waiting for scheduling is no pay bill row");
        assertEquals(false, call("isSchePayBill", "2099"));
        // getSchePayBills reduces a JSON id list to the ids that are pay bill rows and returns
        // them as a set of Long: of 2001, 2021, 2041 and 2099, only 2001 and 2021 remain.
        assertEquals(new HashSet<>(Arrays.asList(2001L, 2021L)), call("getSchePayBills", "[2001,2021,2041,2099]"));
    }
}
