/*
 * Keeps the bill-of-exchange locks held by payment schedule bills in step with the drafts and
 * amounts a save puts on them. process loads the stored copy of each bill and caches, by schedule
 * id, the calculation models that carry draft info. beforeCommit compares each bill's draft set
 * and transfer amounts with its stored copy, builds release and lock requests (one per merged
 * batch, keyed by its master bill) and sends them in one releaseOrLockDraft call. It then writes
 * the returned lock log ids back onto the draft entries. Failures collected there are added to the
 * result in onReturnOperation, and beforeCommit depends on process having run first, since it
 * reads payScheBillFromDB and the cached models.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;
import kd.tmc.psd.business.service.paysche.data.PayScheDataTransfer;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("all")
public class PayScheSaveDraftService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayScheSaveDraftService.class);
    /**
     * Created once per service instance; the same instance issues releaseOrLockDraft in
     * beforeCommit and is rolled back in handlerException.
     */
    private DraftLockServiceHelper draftLockServiceHelper;
    /**
     * Stays null unless a lock call reports failures; filled in beforeCommit and read in
     * onReturnOperation.
     */
    private List<OperateErrorInfo> failureMsgs = null;
    /**
     * Stored copies loaded in process; beforeCommit streams this array directly, so it throws if
     * process has not filled it.
     */
    private DynamicObject[] payScheBillFromDB;
    /**
     * 数据库中排程单转换后的计算模型，供整个处理过程引用
     */
    List<PayScheCalcModel> scheDatasFromDB = new ArrayList<>(10);
    /**
     * 过滤到的数据，主要是存放 保存后可以引用的内容
     */
    Map<Long, PayScheCalcModel> payScheDraftInfoMap = new HashMap<>(16);

    public PayScheSaveDraftService() {
        this.draftLockServiceHelper = new DraftLockServiceHelper();
    }

    /**
     * Asks for the batch number and the draft-info entry's transfer amount and draft reference to
     * be loaded on the entities, since beforeCommit reads all three.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("batchnum");
        selectors.add("batchnum");
        selectors.add("draftinfoentry.de_transferamt");
        selectors.add("draftinfoentry.de_draftinfo");
        return selectors;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Reloads the incoming bills by primary key as psd_schedulebill and converts the loaded
        // copies into calculation models.
        List<Object> payScheBillIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // 去获取原始数据
        payScheBillFromDB = TmcDataServiceHelper.load(payScheBillIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        //过滤出的调用计算方法使用
        scheDatasFromDB.addAll(new PayScheDataTransfer().transScheDataToCalcModelList(Arrays.asList(payScheBillFromDB)));
        // Only models with at least one draft info are cached, so a missing key in
        // payScheDraftInfoMap later means no draft info came out of the stored copy for that bill.
        for (PayScheCalcModel payScheCalcModel : scheDatasFromDB) {
            List<PayScheDraftInfo> payScheDraftInfoList = payScheCalcModel.getPayScheDraftInfos();
            if (payScheDraftInfoList != null && payScheDraftInfoList.size() != 0) {
                // 只缓存存在汇票信息的排程单
                payScheDraftInfoMap.put(payScheCalcModel.getScheId(), payScheCalcModel);
            }
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        logger.info("beforeCommit is start");
        // A call in proc_del mode returns before any lock or release work, leaving failureMsgs
        // null.
        String mode = this.getOperationVariable().get("mode");
        if ("proc_del".equals(mode)) {
            logger.info("is from proc_del");
            return;
        }
        // Keyed by primary key; if the loaded array held the same key twice, the first copy is
        // kept.
        HashMap<Object, DynamicObject> payScheBillFromDBMap = Arrays.stream(payScheBillFromDB).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (o1, o2) -> o1, HashMap::new));
        List<DraftLockInfo> lockInfoList = new ArrayList<>();
        // Both maps give id to master id, where 0 means the bill has no batch and null means no
        // master was found; the view map reads the incoming values and the db map the stored ones.
        Map<Long, Long> viewMap = this.getMasterIdMap(dataEntities);
        Map<Long, Long> dbMap = this.getMasterIdMap(payScheBillFromDB);
        //新保存数据回写数据存放容器
        Map<Long, Map<String, Long>> noChangeDraft = new HashMap<>(16);
        //批次号对应的排程单id
        Map<String, List<Long>> batchScheIds = new HashMap<>(16);
        //按批次号归集当前保存的排程单id
        for (DynamicObject dataEntity : dataEntities) {
            // A bill without a batch number is grouped under whatever getString returns for it, so
            // every incoming id lands in some list and the merged branch below always finds a list
            // for its own batch.
            String batch = dataEntity.getString("batchnum");
            List<Long> scheIds = batchScheIds.get(batch);
            if (scheIds == null) {
                scheIds = new ArrayList<>(16);
                batchScheIds.put(batch, scheIds);
            }
            scheIds.add(dataEntity.getLong("id"));
        }
        // Master id of the merged group handled last; a following bill with the same master id is
        // skipped so a batch yields one lock request. Only the immediately previous group is
        // remembered.
        Long tmpMasterId = 0L;
        for (DynamicObject scheBill : dataEntities) {
            //来自于数据库
            DynamicObject scheBillFromDB = payScheBillFromDBMap.get(scheBill.getPkValue());
            //数据库中已锁定的汇票
            Set<Object> lockedDraftnoFromDB = getDraftIds(scheBillFromDB);
            //来自于界面；
            Set<Object> currNeedLockDraftno = getDraftIds(scheBill);
            //明确当前操作对象
            Long billId = scheBill.getLong("id");
            //如果有批次号且不是主数据，不在处理范围内，直接不处理进行下一次
            //如果是合并后的，就是走合并那一条
            if (!scheBill.getBoolean("ismasterdata") && EmptyUtil.isNoEmpty(scheBill.getString("batchnum"))) {
                logger.info("billId is not ismasterdata" + billId);
                continue;
            }
            String batchNum = scheBill.getString("batchnum");

            //如果引用对象一致，判断draftinfoentry的分为金额是否有变化
            if (lockedDraftnoFromDB.equals(currNeedLockDraftno)) {
                // Equal sets with no stored copy can only mean both sets are empty, because
                // getDraftIds returns an empty set for null, so there is nothing to lock or
                // release.
                if (scheBillFromDB == null) {
                    continue;
                }
                DynamicObjectCollection draftInfos = scheBill.getDynamicObjectCollection("draftinfoentry");
                DynamicObjectCollection draftInfosFromDB = scheBillFromDB.getDynamicObjectCollection("draftinfoentry");
                // When either side has no draft-info entries, the amount check is skipped and the
                // bill falls through to the release and lock path even though its draft set is
                // unchanged.
                if (EmptyUtil.isNoEmpty(draftInfos) && EmptyUtil.isNoEmpty(draftInfosFromDB)) {
                    // Maps draft id to the transfer amount entered on the bill, so each stored
                    // entry can be looked up by its draft.
                    Map<Long, BigDecimal> viewEntryMap = new HashMap<>(8);
                    for (DynamicObject draftInfo : draftInfos) {
                        long draftId = PayScheHelper.getDraftId(draftInfo);
                        BigDecimal tranAmount = draftInfo.getBigDecimal("de_transferamt");
                        viewEntryMap.put(draftId, tranAmount);
                    }
                    boolean isNeedCall = false;
                    //和库里面的做对比
                    for (DynamicObject draftInfoDb : draftInfosFromDB) {
                        long draftId = PayScheHelper.getDraftId(draftInfoDb);
                        BigDecimal tranAmountDb = draftInfoDb.getBigDecimal("de_transferamt");
                        BigDecimal viewAmount = viewEntryMap.get(draftId);
                        // compareTo ignores scale, so 100.0 and 100.00 count as equal; one
                        // differing amount is enough to send the whole bill through the lock path.
                        if (viewAmount.compareTo(tranAmountDb) != 0) {
                            isNeedCall = true;
                            break;
                        }
                    }

                    // Unchanged amounts: the bill issues no lock request, and only its earlier log
                    // ids are queued for write-back.
                    if (!isNeedCall) {
                        logger.info("billId is not isNeedCall :" + billId);
                        PayScheCalcModel payScheCalcModel = payScheDraftInfoMap.get(billId);
                        List<PayScheDraftInfo> cachedDraftInfos = payScheCalcModel == null ? null : payScheCalcModel.getPayScheDraftInfos();
                        //金额未变化，沿用原有的锁票日志id回写
                        List<PayScheDraftInfo> payScheDraftInfoList = new ArrayList<>(16);
                        if (payScheCalcModel != null && cachedDraftInfos != null && cachedDraftInfos.size() > 0) {
                            payScheDraftInfoList.addAll(cachedDraftInfos);
                        }
                        if (payScheDraftInfoList.size() > 0) {
                            // Matches each entry's draft id against the cached draft infos and
                            // stores the log id under the key scheduleId_draftId; schedule 100,
                            // draft 7 and log 55 give noChangeDraft {100: {"100_7": 55}}.
                            for (DynamicObject draftInfo : draftInfos) {
                                Long deDraftId = PayScheHelper.getDraftId(draftInfo);
                                for (PayScheDraftInfo payScheDraftInfo : payScheDraftInfoList) {
                                    Long schId = payScheDraftInfo.getPayScheId();
                                    Long draft = payScheDraftInfo.getDraftId();
                                    if (!draft.equals(deDraftId)) {
                                        continue;
                                    }
                                    Map<String, Long> draftLongMap = noChangeDraft.get(schId);
                                    if (draftLongMap == null) {
                                        draftLongMap = new HashMap<>(16);
                                        noChangeDraft.put(schId, draftLongMap);
                                    }
                                    Long draftLogId = payScheDraftInfo.getDraftLogId();
                                    String latKey = schId + "_" + deDraftId;
                                    draftLongMap.put(latKey, draftLogId);
                                }
                            }
                        }
                        // Skips the lock request for this bill even when no cached log ids were
                        // found.
                        continue;
                    }
                }
            }
            Set<Object> tempDraftIds = new HashSet<>();
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            // Neither map holding a non-zero master id marks a plain bill that locks under its own
            // id; otherwise the incoming master id is used, falling back to the stored one, so
            // view 0 and db 500 give source bill 500.
            Long viewMasterId = viewMap.get(billId);
            Long dbMastterId = dbMap.get(billId);
            Long sourceBillId = 0L;
            boolean isMerged = false;
            //如果不是合并数据
            if ((EmptyUtil.isEmpty(viewMasterId) || 0L == viewMasterId) && (EmptyUtil.isEmpty(dbMastterId) || 0L == dbMastterId)) {
                sourceBillId = billId;
            } else {
                isMerged = true;
                Long curMasterId = EmptyUtil.isEmpty(viewMasterId) || viewMasterId == 0L ? dbMastterId : viewMasterId;
                //可能存在N条的情况，只处理一条，处理完排除
                if (tmpMasterId.equals(curMasterId)) {
                    continue;
                }
                tmpMasterId = curMasterId;
                sourceBillId = curMasterId;
            }
            draftLockInfo.setSourceBillId(sourceBillId);
            draftLockInfo.setSourceBillType(scheBill.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(scheBill.getString("billno"));
            String draftPayMethod = scheBill.getString("draftpaymethod");
            // Whether the draft pay method is draftbook is passed to every release and lock
            // sub-info built below.
            boolean isDraftBook = "draftbook".equals(draftPayMethod);
            // Stored drafts minus current drafts are the ones to release; with stored {1,2,3} and
            // current {2,3,4}, only draft 1 is released.
            tempDraftIds.addAll(lockedDraftnoFromDB);
            //数据库中有，但是界面中没有
            tempDraftIds.removeAll(currNeedLockDraftno);
            //查找到需要解锁的
            if (!isMerged && scheBillFromDB != null && !CollectionUtils.isEmpty(tempDraftIds)) {
                // Per-draft release applies only to unmerged bills with a stored copy; merged
                // batches are released wholesale in the branch below.
                boolean isOld = false;
                List<DynamicObject> needReleaseDraftInfos = new ArrayList<>(8);
                //取DB中的汇票
                DynamicObjectCollection draftinfoentryColl = scheBillFromDB.getDynamicObjectCollection("draftinfoentry");
                // Stored bills without draft-info entries fall back to the draftno list and read
                // id and amount from cdm_draftbillf7; isOld tells getReleaseLockInfo which row
                // shape it receives.
                if (EmptyUtil.isEmpty(draftinfoentryColl)) {
                    DynamicObjectCollection draftnos = scheBillFromDB.getDynamicObjectCollection("draftno");
                    List<Long> draftIDList = new ArrayList<Long>(8);
                    for (DynamicObject draftno : draftnos) {
                        long draftId = draftno.getDynamicObject("fbasedataid").getLong("id");
                        if (tempDraftIds.contains(draftId)) {
                            draftIDList.add(draftId);
                        }
                    }
                    DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", draftIDList)});
                    needReleaseDraftInfos = new ArrayList<>(draftArr);
                    isOld = true;
                } else {
                    List<DynamicObject> filterList = new ArrayList<>(8);
                    for (DynamicObject draftinfoentry : draftinfoentryColl) {
                        long draftId = PayScheHelper.getDraftId(draftinfoentry);
                        if (tempDraftIds.contains(draftId)) {
                            filterList.add(draftinfoentry);
                        }
                    }
                    needReleaseDraftInfos = filterList;
                }
                List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
                for (DynamicObject needReleaseDraftInfo : needReleaseDraftInfos) {
                    // The false flag builds a release sub-info; the lock pass below passes true.
                    DraftAmountLockSubInfo draftAmountLockSubInfo = PayScheHelper.getReleaseLockInfo(scheBill, isDraftBook, false, needReleaseDraftInfo, isOld);
                    draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
                }
                if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList)) {
                    draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                }
            } else if (isMerged && scheDatasFromDB.size() > 0) {
                //合并数据：释放同批次排程单已占用的汇票
                List<Long> schIds = batchScheIds.get(batchNum);
                // Releases, through PayScheHelper.releaseDraft, the cached model of each schedule
                // in the batch that still carries draft infos, instead of adding release sub-infos
                // to the request.
                for (Long schId : schIds) {
                    PayScheCalcModel payScheCalcModel = payScheDraftInfoMap.get(schId);
                    if (payScheCalcModel == null || EmptyUtil.isEmpty(payScheCalcModel)) {
                        continue;
                    }
                    if ((payScheCalcModel.getPayScheDraftInfos() != null && payScheCalcModel.getPayScheDraftInfos().size() != 0)) {
                        PayScheHelper.releaseDraft(payScheCalcModel);
                    }
                }
            }

            // The lock set is every draft currently on the bill, not only the added ones, so
            // drafts kept from the stored copy are sent to lock again; in the example above that
            // is {2,3,4}.
            tempDraftIds.clear();
            tempDraftIds.addAll(currNeedLockDraftno);
            if (!CollectionUtils.isEmpty(tempDraftIds)) {
                List<DynamicObject> needLockDraftInfos = new ArrayList<>(8);
                boolean isOld = false;
                //取的是要处理数据的汇票
                List<DynamicObject> draftinfoentryColl = scheBill.getDynamicObjectCollection("draftinfoentry");
                // Same fallback as the release pass, but read from the incoming bill instead of
                // the stored copy.
                if (EmptyUtil.isEmpty(draftinfoentryColl)) {
                    DynamicObjectCollection draftnos = scheBill.getDynamicObjectCollection("draftno");
                    List<Long> draftIDList = new ArrayList<Long>(8);
                    for (DynamicObject draftno : draftnos) {
                        long draftId = draftno.getDynamicObject("fbasedataid").getLong("id");
                        if (tempDraftIds.contains(draftId)) {
                            draftIDList.add(draftId);
                        }
                    }
                    DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", draftIDList)});
                    needLockDraftInfos = new ArrayList<>(draftArr);
                    isOld = true;
                } else {
                    List<DynamicObject> filterList = new ArrayList<>(8);
                    for (DynamicObject draftinfoentry : draftinfoentryColl) {
                        long draftId = PayScheHelper.getDraftId(draftinfoentry);
                        if (tempDraftIds.contains(draftId)) {
                            filterList.add(draftinfoentry);
                        }
                    }
                    needLockDraftInfos = filterList;
                }
                List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
                for (DynamicObject needLockDraftInfo : needLockDraftInfos) {
                    DraftAmountLockSubInfo draftAmountLockSubInfo = PayScheHelper.getReleaseLockInfo(scheBill, isDraftBook, true, needLockDraftInfo, isOld);
                    lockSubInfoList.add(draftAmountLockSubInfo);
                }
                if (EmptyUtil.isNoEmpty(lockSubInfoList)) {
                    draftLockInfo.getLockSubInfoList().addAll(lockSubInfoList);
                }

            }
            // A bill or batch that produced no sub-infos sends no request.
            if (EmptyUtil.isNoEmpty(draftLockInfo.getLockSubInfoList())) {
                lockInfoList.add(draftLockInfo);
            }
        }
        // Groups incoming bills by primary key so each lock result, which carries a source bill
        // id, can be mapped back to the entity to update; the first entity of each group is used.
        Map<Object, List<DynamicObject>> waitDealScheMap = Arrays.stream(dataEntities).filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getPkValue()));
        // Both the success write-back and the unchanged-bill write-back sit inside this check, so
        // log ids queued in noChangeDraft are only written when at least one lock request was
        // built in the same call.
        if (EmptyUtil.isNoEmpty(lockInfoList)) {
            List<LockResult> lockResults = draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
            // Each failed result becomes an error info against the stored bill with that source
            // id; the messages are only reported later, in onReturnOperation.
            List<LockResult> failureResults = lockResults.stream().filter(o -> !o.isSuccess()).collect(Collectors.toList());
            if (failureResults != null && !failureResults.isEmpty()) {
                failureMsgs = new ArrayList<>(failureResults.size());
                for (LockResult failureResult : failureResults) {
                    Long sourceBillId = failureResult.getSourceBillId();
                    DynamicObject payscheDy = payScheBillFromDBMap.get(sourceBillId);
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, payscheDy.getPkValue(), payscheDy.getDynamicObjectType().getName());
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("【%s】排程单锁票失败，详情请检查票据管理锁票日志信息", "PayScheBillPayService_5", "tmc-psd-business"), payscheDy.getString("billno")));
                    failureMsgs.add(operateErrorInfo);
                }
            }
            List<LockResult> successResults = lockResults.stream().filter(o -> o.isSuccess()).collect(Collectors.toList());
            if (successResults != null && !successResults.isEmpty()) {
                Set<DynamicObject> willUpdatePsdBill = new HashSet<DynamicObject>(8);
                for (LockResult successResult : successResults) {
                    Long sourceBillId = successResult.getSourceBillId();
                    // Writes the returned log id onto each draft entry whose draft id appears in
                    // billIdLogIdMap, leaves other entries as they are, then saves all touched
                    // bills in one update.
                    DynamicObject waitDealSche = waitDealScheMap.get(sourceBillId).get(0);
                    Map<Long, Long> billIdLogIdMap = successResult.getBillIdLogIdMap();
                    DynamicObjectCollection draftInfoEntry = waitDealSche.getDynamicObjectCollection("draftinfoentry");
                    for (DynamicObject draftInfo : draftInfoEntry) {
                        long draftId = PayScheHelper.getDraftId(draftInfo);
                        Long draftLogId = billIdLogIdMap.get(draftId);
                        if (EmptyUtil.isNoEmpty(draftLogId)) {
                            draftInfo.set("de_draftlogid", draftLogId);
                        }
                    }
                    willUpdatePsdBill.add(waitDealSche);
                }
                if (EmptyUtil.isNoEmpty(willUpdatePsdBill)) {
                    SaveServiceHelper.update(willUpdatePsdBill.toArray(new DynamicObject[0]));
                }
            }
            if (noChangeDraft.size() > 0) {
                Set<DynamicObject> willUpdatePsdBill = new HashSet<DynamicObject>(8);
                for (Map.Entry<Long, Map<String, Long>> draft : noChangeDraft.entrySet()) {
                    Long sourceBillId = draft.getKey();
                    Map<String, Long> values = draft.getValue();
                    if (values.size() == 0) {
                        continue;
                    }
                    // Rebuilds the scheduleId_draftId key from de_draftinfo, which must yield the
                    // same id PayScheHelper.getDraftId gave when the key was stored, or no log id
                    // is found.
                    DynamicObject waitDealSche = waitDealScheMap.get(sourceBillId).get(0);
                    DynamicObjectCollection draftInfoEntry = waitDealSche.getDynamicObjectCollection("draftinfoentry");
                    for (DynamicObject draftInfo : draftInfoEntry) {
                        Long draftId = draftInfo.getLong("de_draftinfo");
                        String latKey = sourceBillId + "_" + draftId;
                        Long draftLogId = values.get(latKey);
                        if (EmptyUtil.isNoEmpty(draftLogId)) {
                            draftInfo.set("de_draftlogid", draftLogId);
                        }
                    }
                    willUpdatePsdBill.add(waitDealSche);
                }
                if (EmptyUtil.isNoEmpty(willUpdatePsdBill)) {
                    SaveServiceHelper.update(willUpdatePsdBill.toArray(new DynamicObject[0]));
                }
            }
        }

    }

    /**
     * Adds the lock failures recorded in beforeCommit after the base handling; nothing is added
     * when beforeCommit ended early or every lock succeeded.
     */
    @Override
    public void onReturnOperation(IOperationResult operationResult) throws KDException {
        super.onReturnOperation(operationResult);
        if (failureMsgs != null && !failureMsgs.isEmpty()) {
            for (OperateErrorInfo failureMsg : failureMsgs) {
                operationResult.addErrorInfo(failureMsg);
            }
        }
    }


    /**
     * Returns the primary keys of the drafts in the draftno list, dropping entries with no
     * referenced draft; an absent bill gives an empty set. As a set, the result makes the
     * stored-versus-current comparison ignore order and duplicates.
     */
    private Set<Object> getDraftIds(DynamicObject scheBill) {
        if (null == scheBill) {
            return new HashSet<>();
        }
        DynamicObjectCollection draftnoList = scheBill.getDynamicObjectCollection("draftno");
        return draftnoList.stream().filter(v -> v.getDynamicObject("fbasedataid") != null).map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
    }

    /**
     * 获取支付排程单的 id -> masterid 映射
     *
     * @param payScheBills 支付排程单集合
     * @return 支付排程单id对应上层排程单id
     */
    private static Map<Long, Long> getMasterIdMap(DynamicObject[] payScheBills) {
        // Maps each batch to the id of its master row; two master rows with the same batch make
        // Collectors.toMap throw IllegalStateException.
        Map<String, Long> batchnumMap = Arrays.stream(payScheBills).filter(d -> StringUtils.isNoneBlank(d.getString("batchnum")) && d.getBoolean("ismasterdata")).collect(Collectors.toMap(d -> d.getString("batchnum"), d -> d.getLong("id")));
        // With no master rows at all, the result is empty, so every lookup in beforeCommit returns
        // null and each bill is treated as unmerged.
        if (EmptyUtil.isEmpty(batchnumMap)) {
            return new HashMap<>(16);
        }
        Map<Long, Long> result = new HashMap<>();
        for (DynamicObject data : payScheBills) {
            String batchnum = data.getString("batchnum");
            // Unbatched bills map to 0, and batched bills to their master's id, or to null when
            // the batch has no master in this array; bills 1 (batch A, master), 2 (batch A) and 3
            // (no batch) give {1:1, 2:1, 3:0}.
            if (EmptyUtil.isEmpty(batchnum)) {
                result.put(data.getLong("id"), 0L);
            } else {
                // batchnumMap 不可能为空
                Long masterId = batchnumMap.get(batchnum);
                result.put(data.getLong("id"), masterId);
            }
        }
        return result;
    }

    /**
     * Runs the base exception handling, then calls rollback on the same lock helper that issued
     * releaseOrLockDraft in beforeCommit.
     */
    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        draftLockServiceHelper.rollback();
    }
}
