// Stand-in for the treasury draft module's (tmc/cdm) service "LockDraftService": locks, releases and moves draft amounts
// between bills on the cdm draft entities, writing one lock log (cdm_draftlocklog) per draft and holder.
package kd.tmc.cdm.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockInfo;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;

/**
 * A lock log is active while its status is "process": its amount is taken off the draft's availableamount.
 * Releasing (operateType delete/cancel) gives the amount back, "finish" consumes it. A lock needing more than the
 * draft has available fails, and so does a lock or release of a draft that no draft entity has. Each DraftLockInfo (one holder bill) is done whole or not at all; in strict mode a single
 * failure fails the whole call. The answer is a JSON list of LockResult (draft id -> log id, draft id -> available after).
 * A service call commits on its own, as the remote module's does: the caller's rollback does not undo it.
 */
public class LockDraftServiceImpl {

    /** Entities that hold drafts: the first one that has the id is worked on, the others' copies of it follow. */
    static final String[] DRAFT_ENTITIES = {"cdm_draftbillf7", "cdm_payablebill", "cdm_payandrecdraft_f7"};
    static final String[] LOCK_FIELDS = {"availableamount", "isendorsepay", "locksourcebilltype", "locksourcebillid"};
    static final String LOG = "cdm_draftlocklog";
    static final String ACTIVE = "process";

    public String lockOrReleaseBill(String json) {
        return lockOrReleaseBill(json, true);
    }

    public String lockOrReleaseBill(String json, boolean strict) {
        return call(strict, JSON.parseArray(json, DraftLockInfo.class), false, false);
    }

    public String changeBillLockInfo(String json) {
        return changeBillLockInfo(json, true);
    }

    public String changeBillLockInfo(String json, boolean strict) {
        return call(strict, JSON.parseArray(json, DraftLockInfo.class), true, false);
    }

    public String lockBillsByLog(String json) {
        return call(true, group(JSON.parseArray(json, DraftAmountLockInfo.class)), false, false);
    }

    /** Like lockBillsByLog, but every line must name an existing active log (its amount is changed or released). */
    public String updateBillsByLog(String json) {
        return call(true, group(JSON.parseArray(json, DraftAmountLockInfo.class)), false, true);
    }

    /** Moves the listed locks to another holder (used by the cash stand-in when a pay bill takes over a schedule's drafts). */
    public static List<LockResult> move(List<DraftLockInfo> infos, boolean strict) {
        return new Run(strict).run(infos, true, false);
    }

    /** A service call: its own transaction, committed whatever the caller's does. */
    private static String call(boolean strict, List<DraftLockInfo> infos, boolean change, boolean requireLog) {
        try (TXHandle tx = TX.requiresNew("cdm_lockdraft")) {
            return JSON.toJSONString(new Run(strict).run(infos, change, requireLog));
        }
    }

    private static List<DraftLockInfo> group(List<DraftAmountLockInfo> lines) {
        Map<Long, DraftLockInfo> bySource = new LinkedHashMap<>();
        for (DraftAmountLockInfo line : lines) {
            DraftLockInfo info = bySource.get(line.getSourceBillId());
            if (info == null) {
                info = new DraftLockInfo();
                info.setSourceBillId(line.getSourceBillId());
                info.setSourceBillType(line.getSourceBillType());
                info.setBizBillNo(line.getBizBillNo());
                bySource.put(line.getSourceBillId(), info);
            }
            DraftAmountLockSubInfo sub = new DraftAmountLockSubInfo();
            sub.setBillId(line.getBillId());
            sub.setDealAmount(line.getDealAmount());
            sub.setBillLogId(line.getBillLogId());
            sub.setBillTrade(line.getBillTrade());
            sub.setBillTradeStatus(line.getBillTradeStatus());
            sub.setOperateType(line.getOperateType());
            info.getLockSubInfoList().add(sub);
        }
        return new ArrayList<>(bySource.values());
    }

    /** One call: drafts and logs are worked on in memory, undone per failed holder, and saved once at the end. */
    private static class Run {
        final boolean strict;
        final Map<Long, DynamicObject> drafts = new LinkedHashMap<>();
        final Map<Long, List<DynamicObject>> logsByDraft = new LinkedHashMap<>();
        final List<DynamicObject> touchedLogs = new ArrayList<>();
        List<Runnable> undo;

        Run(boolean strict) {
            this.strict = strict;
        }

        List<LockResult> run(List<DraftLockInfo> infos, boolean change, boolean requireLog) {
            List<LockResult> results = new ArrayList<>();
            List<Map<Long, DynamicObject>> resultLogs = new ArrayList<>();
            List<Runnable> allUndo = new ArrayList<>();
            boolean anyFailed = false;
            for (DraftLockInfo info : infos) {
                undo = new ArrayList<>();
                Map<Long, DynamicObject> logs = new LinkedHashMap<>();
                boolean ok = true;
                for (DraftAmountLockSubInfo sub : info.getLockSubInfoList()) {
                    if (!(change ? moveOne(info, sub, logs) : lockOrReleaseOne(info, sub, logs, requireLog))) {
                        ok = false;
                        break;
                    }
                }
                if (!ok) {
                    undoAll(undo);
                    logs.clear();
                    anyFailed = true;
                } else {
                    allUndo.addAll(undo);
                }
                LockResult result = new LockResult();
                result.setSourceBillId(info.getSourceBillId());
                result.setSuccess(ok);
                results.add(result);
                resultLogs.add(logs);
            }
            if (strict && anyFailed) {
                undoAll(allUndo);
                for (int i = 0; i < results.size(); i++) {
                    results.get(i).setSuccess(false);
                    resultLogs.get(i).clear();
                }
            }
            save();
            for (int i = 0; i < results.size(); i++) {
                for (Map.Entry<Long, DynamicObject> e : resultLogs.get(i).entrySet()) {
                    results.get(i).getBillIdLogIdMap().put(e.getKey(), (Long) e.getValue().getPkValue());
                    results.get(i).getBillIdDiffAmountMap().put(e.getKey(), drafts.get(e.getKey()).getBigDecimal("availableamount"));
                }
            }
            return results;
        }

        private boolean lockOrReleaseOne(DraftLockInfo info, DraftAmountLockSubInfo sub, Map<Long, DynamicObject> logs, boolean requireLog) {
            DynamicObject log = activeLog(sub.getBillLogId());
            if (requireLog && log == null) {
                return false;
            }
            boolean release = sub.getOperateType() != null && !sub.getOperateType().isEmpty();
            if (release) {
                List<DynamicObject> held = new ArrayList<>();
                if (log != null) {
                    held.add(log);
                } else if (draft(sub.getBillId()) != null) {
                    held.addAll(activeLogs(sub.getBillId(), info.getSourceBillType(), info.getSourceBillId()));
                } else {
                    return false;
                }
                for (DynamicObject h : held) {
                    DynamicObject draft = draft(h.getLong("draftid"));
                    if (!"finish".equals(sub.getOperateType())) {
                        set(draft, "availableamount", draft.getBigDecimal("availableamount").add(h.getBigDecimal("amount")));
                    }
                    set(h, "status", sub.getOperateType());
                    set(h, "modifytime", new Date());
                    logs.put(h.getLong("draftid"), h);
                }
                return true;
            }
            if (log == null) {
                if (draft(sub.getBillId()) == null) {
                    return false;
                }
                List<DynamicObject> held = activeLogs(sub.getBillId(), info.getSourceBillType(), info.getSourceBillId());
                log = held.isEmpty() ? null : held.get(0);
            }
            if (log == null) {
                log = newLog(sub.getBillId(), info.getSourceBillType(), info.getSourceBillId(), info.getBizBillNo(), sub.getBillTrade());
            }
            if (!setLogAmount(log, sub.getDealAmount())) {
                return false;
            }
            logs.put(log.getLong("draftid"), log);
            return true;
        }

        private boolean moveOne(DraftLockInfo info, DraftAmountLockSubInfo sub, Map<Long, DynamicObject> logs) {
            DynamicObject log = activeLog(sub.getBillLogId());
            if (log == null && draft(sub.getBillId()) != null) {
                List<DynamicObject> held = activeLogs(sub.getBillId(), info.getSourceBillType(), info.getSourceBillId());
                log = held.isEmpty() ? null : held.get(0);
            }
            if (log == null) {
                if (draft(sub.getBillId()) == null) {
                    return false;
                }
                // nothing held by the source: the target locks the amount afresh
                log = newLog(sub.getBillId(), info.getTargetBillType(), info.getTargetBillId(), info.getBizBillNo(), sub.getBillTrade());
            }
            set(log, "sourcebilltype", info.getTargetBillType());
            set(log, "sourcebillid", info.getTargetBillId());
            set(log, "modifytime", new Date());
            BigDecimal amount = sub.getDealAmount() == null ? log.getBigDecimal("amount") : sub.getDealAmount();
            if (!setLogAmount(log, amount)) {
                return false;
            }
            logs.put(log.getLong("draftid"), log);
            return true;
        }

        /** Sets the amount an active log holds, taking the difference off the draft's available amount. */
        private boolean setLogAmount(DynamicObject log, BigDecimal amount) {
            if (amount == null || amount.signum() <= 0) {
                return false;
            }
            DynamicObject draft = draft(log.getLong("draftid"));
            BigDecimal diff = amount.subtract(log.getBigDecimal("amount"));
            BigDecimal available = draft.getBigDecimal("availableamount");
            if (available.compareTo(diff) < 0) {
                return false;
            }
            set(draft, "availableamount", available.subtract(diff));
            set(log, "amount", amount);
            return true;
        }

        private DynamicObject newLog(long draftId, String sourceType, Long sourceId, String bizBillNo, String trade) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
            log.set("draftid", draftId);
            log.set("draftentity", draft(draftId).getDataEntityType().getName());
            log.set("sourcebilltype", sourceType);
            log.set("sourcebillid", sourceId);
            log.set("bizbillno", bizBillNo);
            log.set("billtrade", trade);
            log.set("amount", BigDecimal.ZERO);
            log.set("status", ACTIVE);
            log.set("createtime", new Date());
            List<DynamicObject> list = logsByDraft.get(draftId);
            list.add(log);
            touchedLogs.add(log);
            undo.add(() -> {
                list.remove(log);
                touchedLogs.remove(log);
            });
            return log;
        }

        private List<DynamicObject> activeLogs(long draftId, String sourceType, Long sourceId) {
            List<DynamicObject> found = new ArrayList<>();
            for (DynamicObject log : logsByDraft.get(draftId)) {
                if (ACTIVE.equals(log.getString("status")) && String.valueOf(sourceType).equals(log.getString("sourcebilltype"))
                        && sourceId != null && sourceId == log.getLong("sourcebillid")) {
                    found.add(log);
                }
            }
            return found;
        }

        /** The active log with this id (loading its draft and that draft's logs), or null. */
        private DynamicObject activeLog(Long logId) {
            if (logId == null || logId == 0L) {
                return null;
            }
            for (List<DynamicObject> list : logsByDraft.values()) {
                for (DynamicObject log : list) {
                    if (logId.equals(log.getPkValue())) {
                        return ACTIVE.equals(log.getString("status")) ? log : null;
                    }
                }
            }
            DynamicObject row = QueryServiceHelper.queryOne(LOG, "id,draftid,status", new QFilter[]{new QFilter("id", "=", logId)});
            if (row == null || !ACTIVE.equals(row.getString("status")) || draft(row.getLong("draftid")) == null) {
                return null;
            }
            for (DynamicObject log : logsByDraft.get(row.getLong("draftid"))) {
                if (logId.equals(log.getPkValue())) {
                    return log;
                }
            }
            return null;
        }

        /** The draft with this id (and its active logs loaded), or null if no draft entity has it. */
        private DynamicObject draft(Long id) {
            if (id == null || id == 0L) {
                return null;
            }
            if (drafts.containsKey(id)) {
                return drafts.get(id);
            }
            DynamicObject draft = null;
            for (String entity : DRAFT_ENTITIES) {
                if (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", id)})) {
                    draft = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType(entity));
                    break;
                }
            }
            drafts.put(id, draft);
            if (draft != null) {
                DynamicObject[] held = BusinessDataServiceHelper.load(LOG, "id,draftid,draftentity,sourcebilltype,sourcebillid,bizbillno,billtrade,amount,status,createtime,modifytime",
                        new QFilter[]{new QFilter("draftid", "=", id), new QFilter("status", "=", ACTIVE)});
                List<DynamicObject> list = new ArrayList<>();
                for (DynamicObject log : held) {
                    list.add(log);
                }
                logsByDraft.put(id, list);
            }
            return draft;
        }

        private static void copyToOtherViews(DynamicObject draft) {
            String own = draft.getDataEntityType().getName();
            for (String entity : DRAFT_ENTITIES) {
                if (entity.equals(own) || !QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", draft.getPkValue())})) {
                    continue;
                }
                DynamicObject copy = BusinessDataServiceHelper.loadSingle(draft.getPkValue(), EntityMetadataCache.getDataEntityType(entity));
                for (String field : LOCK_FIELDS) {
                    copy.set(field, draft.get(field));
                }
                SaveServiceHelper.save(new DynamicObject[]{copy});
            }
        }

        private void set(DynamicObject obj, String field, Object value) {
            Object old = obj.get(field);
            obj.set(field, value);
            undo.add(() -> obj.set(field, old));
            if (LOG.equals(obj.getDataEntityType().getName()) && !touchedLogs.contains(obj)) {
                touchedLogs.add(obj);
                undo.add(() -> touchedLogs.remove(obj));
            }
        }

        private static void undoAll(List<Runnable> steps) {
            for (int i = steps.size() - 1; i >= 0; i--) {
                steps.get(i).run();
            }
            steps.clear();
        }

        /** Marks each touched draft as locked (isendorsepay, lock holder) while it has active logs, then saves. */
        private void save() {
            Map<String, List<DynamicObject>> byEntity = new LinkedHashMap<>();
            for (Map.Entry<Long, DynamicObject> e : drafts.entrySet()) {
                DynamicObject draft = e.getValue();
                if (draft == null) {
                    continue;
                }
                DynamicObject holder = null;
                for (DynamicObject log : logsByDraft.get(e.getKey())) {
                    if (ACTIVE.equals(log.getString("status"))) {
                        holder = log;
                        break;
                    }
                }
                draft.set("isendorsepay", holder != null);
                draft.set("locksourcebilltype", holder == null ? "" : holder.getString("sourcebilltype"));
                draft.set("locksourcebillid", holder == null ? "" : String.valueOf(holder.getLong("sourcebillid")));
                String entity = draft.getDataEntityType().getName();
                if (!byEntity.containsKey(entity)) {
                    byEntity.put(entity, new ArrayList<>());
                }
                byEntity.get(entity).add(draft);
            }
            for (List<DynamicObject> list : byEntity.values()) {
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                for (DynamicObject draft : list) {
                    copyToOtherViews(draft);
                }
            }
            if (!touchedLogs.isEmpty()) {
                SaveServiceHelper.save(touchedLogs.toArray(new DynamicObject[0]));
            }
        }
    }
}
