// Stand-in for the cash module's (fi/cas) service "payScheService": makes pay bills (cas_paybill) from pushed
// payment schedules (pushPayBill) and takes back the pay bills that wait for scheduling (chargeBack, deletePayBill).
package kd.fi.cas.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.service.LockDraftServiceImpl;
import kd.tmc.lc.service.LetterCreditPayServiceImpl;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.ChargeBackInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.PaySchePayInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayScheRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.RpcStatus;

/**
 * pushPayBill: schedules of one merged batch (same batchPayId) make one pay bill together, every other schedule its
 * own. The fund part (scheAmt) goes on a pay bill with the schedule's settlement type and payer account; the draft part
 * (draftBillAmt) on a second pay bill with the draft settlement type, the drafts (draftbill, cas_draftinfo) and the
 * draft locks taken over from the schedule. A schedule paid to the end (scheBalance 0) whose waiting pay bill
 * (iswaitsche, one entry) is known turns that pay bill into its first real pay bill. Answer: one PayRpcResult per
 * group: SUCCESS with a PayScheRpcResult per pay bill entry made, ROLLBACK when the input is refused (nothing made),
 * ERROR when making failed (undone).
 */
public class PayScheServiceImpl {

    static final String PAYBILL = "cas_paybill";
    static final String CREDIT = "7";

    public String pushPayBill(String json) {
        Map<String, List<PaySchePayInfo>> groups = new LinkedHashMap<>();
        int i = 0;
        for (PaySchePayInfo info : JSON.parseArray(json, PaySchePayInfo.class)) {
            String key = info.isMergeFlag() && info.getBatchPayId() != null && !info.getBatchPayId().isEmpty()
                    ? "batch:" + info.getBatchPayId() : "single:" + (i++);
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<>());
            }
            groups.get(key).add(info);
        }
        List<PayRpcResult> results = new ArrayList<>();
        for (List<PaySchePayInfo> group : groups.values()) {
            results.add(push(group));
        }
        return JSON.toJSONString(results);
    }

    public String chargeBack(String json) {
        return takeBack(JSON.parseArray(json, ChargeBackInfo.class), false);
    }

    public String deletePayBill(String json) {
        return takeBack(JSON.parseArray(json, ChargeBackInfo.class), true);
    }

    private PayRpcResult push(List<PaySchePayInfo> group) {
        PayRpcResult result = new PayRpcResult();
        List<PayScheRpcResult> madeBefore = madeBefore(group);
        if (!madeBefore.isEmpty()) {
            result.setStatus(RpcStatus.SUCCESS);
            result.setSuccessList(madeBefore);
            result.setDelEntryIdSet(new HashSet<>());
            return result;
        }
        List<Long> scheIds = new ArrayList<>();
        List<PaySchePayInfo> fund = new ArrayList<>();
        List<PaySchePayInfo> draft = new ArrayList<>();
        for (PaySchePayInfo info : group) {
            scheIds.add(info.getScheId());
            if (positive(info.getScheAmt())) {
                fund.add(info);
            }
            if (positive(info.getDraftBillAmt())) {
                draft.add(info);
            }
        }
        String refused = check(group, fund, draft);
        if (refused != null) {
            result.setStatus(RpcStatus.ROLLBACK);
            result.setErrMsg(refused);
            result.setErrPayScheIdList(scheIds);
            return result;
        }
        try (TXHandle tx = TX.requiresNew("cas_pushpaybill")) {
            try {
                List<PayScheRpcResult> made = new ArrayList<>();
                DynamicObject waiting = group.size() == 1 ? waitingBillToReuse(group.get(0)) : null;
                if (!fund.isEmpty()) {
                    made.addAll(makeBill(fund, false, waiting));
                    waiting = null;
                }
                if (!draft.isEmpty()) {
                    made.addAll(makeBill(draft, true, waiting));
                }
                result.setStatus(RpcStatus.SUCCESS);
                result.setSuccessList(made);
                result.setDelEntryIdSet(new HashSet<>());
            } catch (RuntimeException e) {
                tx.markRollback();
                result.setStatus(RpcStatus.ERROR);
                result.setErrMsg(e.getMessage() == null ? e.toString() : e.getMessage());
                result.setErrPayScheIdList(scheIds);
            }
        }
        return result;
    }

    /** A repeated push: the pay bills made before for the group's batchPayId, their entries in the group's order; else none. */
    private static List<PayScheRpcResult> madeBefore(List<PaySchePayInfo> group) {
        List<PayScheRpcResult> made = new ArrayList<>();
        String batchPayId = group.get(0).getBatchPayId();
        if (batchPayId == null || batchPayId.isEmpty()) {
            return made;
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load(PAYBILL, "id,entry.id", new QFilter[]{new QFilter("batchpayid", "=", batchPayId)})) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            for (int i = 0; i < entries.size() && i < group.size(); i++) {
                made.add(success(group.get(i).getScheId(), (Long) bill.getPkValue(), (Long) entries.get(i).getPkValue()));
            }
        }
        return made;
    }

    /** Why the group cannot be paid, or null. */
    private static String check(List<PaySchePayInfo> group, List<PaySchePayInfo> fund, List<PaySchePayInfo> draft) {
        for (PaySchePayInfo info : group) {
            if (!positive(info.getScheAmt()) && !positive(info.getDraftBillAmt())) {
                return "schedule " + info.getScheId() + ": nothing to pay";
            }
            if (info.getCurrencyId() == null && info.getApplyCurrencyId() == null) {
                return "schedule " + info.getScheId() + ": no currency";
            }
        }
        for (PaySchePayInfo info : fund) {
            if (info.getSettleTypeId() == null || info.getSettleTypeId() == 0L) {
                return "schedule " + info.getScheId() + ": no settlement type";
            }
            if (isZero(info.getAcctBankId()) && isZero(info.getCashAcctId())) {
                return "schedule " + info.getScheId() + ": no payer account";
            }
            if (CREDIT.equals(settlementType(info.getSettleTypeId())) && info.getLcarrivalNo() != null && !info.getLcarrivalNo().isEmpty()
                    && !QueryServiceHelper.exists("lc_arrival", new QFilter[]{new QFilter("arrivalno", "=", info.getLcarrivalNo())})) {
                return "schedule " + info.getScheId() + ": letter of credit arrival " + info.getLcarrivalNo() + " not found";
            }
        }
        for (PaySchePayInfo info : draft) {
            if (info.getDraftSettleTypeId() == null || info.getDraftSettleTypeId() == 0L) {
                return "schedule " + info.getScheId() + ": no draft settlement type";
            }
            if ((info.getDraftInfoMap() == null || info.getDraftInfoMap().isEmpty())
                    && (info.getDraftBillIds() == null || info.getDraftBillIds().isEmpty())) {
                return "schedule " + info.getScheId() + ": no drafts";
            }
        }
        return null;
    }

    /** The schedule's waiting pay bill when this push pays the schedule to the end and that bill has just one entry. */
    private static DynamicObject waitingBillToReuse(PaySchePayInfo info) {
        if (info.getScheBalance() == null || info.getScheBalance().signum() != 0
                || info.getPayIdList() == null || info.getPayIdList().size() != 1) {
            return null;
        }
        Long payId = info.getPayIdList().get(0);
        if (isZero(payId) || !QueryServiceHelper.exists(PAYBILL, new QFilter[]{new QFilter("id", "=", payId)})) {
            return null;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(payId, EntityMetadataCache.getDataEntityType(PAYBILL));
        return bill.getBoolean("iswaitsche") && bill.getDynamicObjectCollection("entry").size() == 1 ? bill : null;
    }

    private static List<PayScheRpcResult> makeBill(List<PaySchePayInfo> infos, boolean draftPart, DynamicObject reuse) {
        PaySchePayInfo first = infos.get(0);
        DynamicObject bill = reuse;
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject(PAYBILL);
            bill.set("billno", "FK-" + DB.genGlobalLongId());
            bill.set("sourcebilltype", first.getSourceBillType());
            bill.set("sourcebillid", first.getSourceBillId());
        }
        bill.set("batchpayid", first.getBatchPayId());
        Long settleTypeId = draftPart ? first.getDraftSettleTypeId() : first.getSettleTypeId();
        bill.set("billstatus", "C");
        bill.set("iswaitsche", false);
        bill.set("bizdate", new Date());
        bill.set("paydate", first.getExpectPayDate() != null ? first.getExpectPayDate() : first.getExpectDate());
        bill.set("currency", first.getCurrencyId() != null ? first.getCurrencyId() : first.getApplyCurrencyId());
        bill.set("settletype", settleTypeId);
        bill.set("paymentchannel", draftPart ? first.getDraftpaychannel() : first.getPayChannel());
        bill.set("paymenttype", first.getPaymentType());
        bill.set("description", first.getTransferpost());
        Long bankAcct = draftPart ? first.getDraftPayAcctId() : first.getAcctBankId();
        Long cashAcct = draftPart ? null : first.getCashAcctId();
        bill.set("payeracctbank", isZero(bankAcct) ? null : bankAcct);
        bill.set("payeracctcash", isZero(cashAcct) ? null : cashAcct);
        Long org = payerOrg(bankAcct, cashAcct);
        bill.set("org", org != null ? org : payerOrg(first.getAcctBankId(), first.getCashAcctId()));
        boolean credit = !draftPart && CREDIT.equals(settlementType(settleTypeId))
                && first.getLcarrivalNo() != null && !first.getLcarrivalNo().isEmpty();
        bill.set("settletnumber", credit ? first.getLcarrivalNo() : null);

        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        List<DynamicObject> entryOf = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (PaySchePayInfo info : infos) {
            DynamicObject entry = reuse != null ? entries.get(0) : entries.addNew();
            BigDecimal amount = draftPart ? info.getDraftBillAmt() : info.getScheAmt();
            entry.set("e_actamt", amount);
            entry.set("e_payableamt", amount);
            entry.set("e_sourcebillid", info.getSourceBillId());
            entry.set("e_sourcebillentryid", toLong(info.getSourceEntryId()));
            entry.set("e_fundflowitem", info.getFundUsageId());
            entryOf.add(entry);
            total = total.add(amount);
        }
        bill.set("actpayamt", total);

        Map<Long, Long> draftLogOf = new LinkedHashMap<>();
        if (draftPart) {
            bill.getDynamicObjectCollection("draftbill").clear();
            bill.getDynamicObjectCollection("cas_draftinfo").clear();
            for (PaySchePayInfo info : infos) {
                Map<Long, BigDecimal> drafts = new LinkedHashMap<>();
                if (info.getDraftInfoMap() != null && !info.getDraftInfoMap().isEmpty()) {
                    drafts.putAll(info.getDraftInfoMap());
                } else {
                    for (Long id : info.getDraftBillIds()) {
                        drafts.put(id, null);
                    }
                }
                for (Map.Entry<Long, BigDecimal> d : drafts.entrySet()) {
                    bill.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", d.getKey());
                    if (d.getValue() != null) {
                        DynamicObject row = bill.getDynamicObjectCollection("cas_draftinfo").addNew();
                        row.set("draftbillinfo", d.getKey());
                        row.set("transamount", d.getValue());
                        Long logId = info.getDraftIdLogIdMap() == null ? null : info.getDraftIdLogIdMap().get(d.getKey());
                        row.set("draftbilllogid", logId);
                        draftLogOf.put(d.getKey(), logId);
                    }
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        long billId = (Long) bill.getPkValue();

        if (!draftLogOf.isEmpty()) {
            takeOverDraftLocks(bill, infos, draftLogOf);
        }
        if (credit) {
            LetterCreditPayServiceImpl.recordPayBill(first.getLcarrivalNo(), billId, bill.getString("billno"), total);
        }
        List<PayScheRpcResult> made = new ArrayList<>();
        for (int i = 0; i < infos.size(); i++) {
            made.add(success(infos.get(i).getScheId(), billId, (Long) entryOf.get(i).getPkValue()));
        }
        return made;
    }

    private static PayScheRpcResult success(Long scheId, Long payBillId, Long payBillEntryId) {
        PayScheRpcResult r = new PayScheRpcResult();
        r.setStatus(RpcStatus.SUCCESS);
        r.setPayScheId(scheId);
        r.setPayBillId(payBillId);
        r.setPayBillEntryId(payBillEntryId);
        return r;
    }

    /** The draft locks the schedules held move to the pay bill; its draft rows get the log ids. */
    private static void takeOverDraftLocks(DynamicObject bill, List<PaySchePayInfo> infos, Map<Long, Long> draftLogOf) {
        List<DraftLockInfo> moves = new ArrayList<>();
        for (PaySchePayInfo info : infos) {
            if (info.getDraftInfoMap() == null || info.getDraftInfoMap().isEmpty()) {
                continue;
            }
            DraftLockInfo move = new DraftLockInfo();
            move.setSourceBillType("psd_schedulebill");
            move.setSourceBillId(info.getScheId());
            move.setTargetBillType(PAYBILL);
            move.setTargetBillId((Long) bill.getPkValue());
            move.setBizBillNo(bill.getString("billno"));
            for (Map.Entry<Long, BigDecimal> d : info.getDraftInfoMap().entrySet()) {
                DraftAmountLockSubInfo sub = new DraftAmountLockSubInfo();
                sub.setBillId(d.getKey());
                sub.setDealAmount(d.getValue());
                sub.setBillLogId(draftLogOf.get(d.getKey()));
                move.getLockSubInfoList().add(sub);
            }
            moves.add(move);
        }
        Map<Long, Long> logOf = new HashMap<>();
        for (LockResult r : LockDraftServiceImpl.move(moves, true)) {
            if (!r.isSuccess()) {
                throw new KDBizException("drafts of schedule " + r.getSourceBillId() + " could not be locked for the pay bill");
            }
            logOf.putAll(r.getBillIdLogIdMap());
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("cas_draftinfo")) {
            Long draftId = draftIdOf(row.get("draftbillinfo"));
            if (logOf.containsKey(draftId)) {
                row.set("draftbilllogid", logOf.get(draftId));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * Takes back the waiting pay bills (iswaitsche) of charged-back or deleted schedules: chargeBack removes the
     * schedules' entries (a bill left without entries goes), deletePayBill removes the whole bills. A pay bill already
     * in payment refuses the whole call. Answer: one PayRpcResult, delEntryIdSet = the pay bill entries removed.
     */
    private String takeBack(List<ChargeBackInfo> infos, boolean wholeBills) {
        PayRpcResult result = new PayRpcResult();
        List<Long> scheIds = new ArrayList<>();
        Set<Long> payIds = new HashSet<>();
        Set<Long> entryIds = new HashSet<>();
        for (ChargeBackInfo info : infos) {
            scheIds.add(info.getScheId());
            if (info.getPayIdList() != null) {
                payIds.addAll(info.getPayIdList());
            }
            if (info.getPayEntryIdList() != null) {
                entryIds.addAll(info.getPayEntryIdList());
            }
        }
        payIds.remove(0L);
        DynamicObject[] bills = BusinessDataServiceHelper.load(payIds.toArray(), EntityMetadataCache.getDataEntityType(PAYBILL));
        for (DynamicObject bill : bills) {
            if (!bill.getBoolean("iswaitsche")) {
                result.setStatus(RpcStatus.ERROR);
                result.setErrMsg("pay bill " + bill.getString("billno") + " is not waiting for scheduling");
                result.setErrPayScheIdList(scheIds);
                return JSON.toJSONString(result);
            }
        }
        Set<Long> removed = new HashSet<>();
        List<Object> deleteIds = new ArrayList<>();
        List<DynamicObject> keep = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : new ArrayList<>(entries)) {
                Long entryId = (Long) entry.getPkValue();
                if (wholeBills || entryIds.contains(entryId)) {
                    removed.add(entryId);
                    entries.remove(entry);
                }
            }
            if (entries.isEmpty()) {
                deleteIds.add(bill.getPkValue());
            } else {
                keep.add(bill);
            }
        }
        if (!keep.isEmpty()) {
            SaveServiceHelper.save(keep.toArray(new DynamicObject[0]));
        }
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PAYBILL), deleteIds.toArray());
        }
        List<PayScheRpcResult> done = new ArrayList<>();
        for (Long scheId : scheIds) {
            PayScheRpcResult r = new PayScheRpcResult();
            r.setStatus(RpcStatus.SUCCESS);
            r.setPayScheId(scheId);
            done.add(r);
        }
        result.setStatus(RpcStatus.SUCCESS);
        result.setSuccessList(done);
        result.setDelEntryIdSet(removed);
        return JSON.toJSONString(result);
    }

    private static String settlementType(Long settleTypeId) {
        if (isZero(settleTypeId)) {
            return "";
        }
        DynamicObject row = QueryServiceHelper.queryOne("bd_settlementtype", "id,settlementtype", new QFilter[]{new QFilter("id", "=", settleTypeId)});
        return row == null ? "" : row.getString("settlementtype");
    }

    /** The payer org: the bank account's company or the cash account's org. */
    private static Long payerOrg(Long bankAcct, Long cashAcct) {
        DynamicObject row = null;
        if (!isZero(bankAcct)) {
            row = QueryServiceHelper.queryOne("bd_accountbanks", "id,company as org", new QFilter[]{new QFilter("id", "=", bankAcct)});
        } else if (!isZero(cashAcct)) {
            row = QueryServiceHelper.queryOne("cas_accountcash", "id,org", new QFilter[]{new QFilter("id", "=", cashAcct)});
        }
        return row == null || row.getLong("org") == 0L ? null : row.getLong("org");
    }

    private static Long draftIdOf(Object value) {
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }

    private static boolean positive(BigDecimal amount) {
        return amount != null && amount.signum() > 0;
    }

    private static boolean isZero(Long id) {
        return id == null || id == 0L;
    }

    private static Long toLong(String text) {
        try {
            return text == null || text.isEmpty() ? null : Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
