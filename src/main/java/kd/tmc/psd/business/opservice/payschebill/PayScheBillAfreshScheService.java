/*
 * Re-schedules payment schedule bills. process reloads the selected bills and adds other bills
 * that share their batch number when a selected bill settles by draft and holds drafts. For each
 * reloaded bill it clones a new bill in scheduling state, marks the original as re-scheduled and
 * saves both together. afterProcess then builds one draft release request per batch, taken from
 * the batch's master bill, and one per unbatched bill, and calls the draft lock service; originals
 * whose release failed are reset and their clones deleted. Next it releases the receipt bills used
 * for offsets, and if that throws it deletes all clones, resets the bills and re-locks the drafts
 * and receipts. newAfreshSche carries the clones from process into afterProcess, and failureMsgs
 * is reported in onReturnOperation, so one instance must run process, afterProcess and
 * onReturnOperation in that order.
 */
package kd.tmc.psd.business.opservice.payschebill;

import com.alibaba.fastjson.JSONObject;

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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockInfo;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;
import kd.tmc.psd.business.utils.CombineUtil;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;
import kd.tmc.psd.common.untils.StringUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * @Description 支付排程单-重新排程
 **/
public class PayScheBillAfreshScheService extends AbstractTmcBizOppService {

    private final static Log LOGGER = LogFactory.getLog(PayScheBillAfreshScheService.class);

    /**
     * Clones built in process; afterProcess and restoreBatchBills read their sourcescheduleid to
     * find the originals and use their ids to delete them on failure. Nothing in this class clears
     * the list.
     */
    private List<DynamicObject> newAfreshSche = new ArrayList<>(10);

    /**
     * Schedule status given to each clone, but only when isChargeBack is true; it stays an empty
     * string unless setStatus is called.
     */
    private String status = "";

    /**
     * When true, assignmentNewValue strips the batch, master flag, offset and draft pay account
     * from every clone and applies status.
     */
    private Boolean isChargeBack = false;

    /**
     * Errors collected during afterProcess, either for failed draft releases or a failed receipt
     * release, and added to the operation result in onReturnOperation.
     */
    private List<OperateErrorInfo> failureMsgs = new ArrayList<>();

    @Override
    public List<String> getSelector() {
        // Extra fields are loaded so the bills passed to afterProcess carry the draft detail entry
        // and master flag that buildDraftAmountLockInfo reads when a selected bill is used
        // directly.
        List<String> selector =  super.getSelector();
        selector.add("draftinfoentry");
        selector.add("ismasterdata");
        selector.add(String.format("%s.%s", "draftinfoentry", "de_transferamt"));
        selector.add(String.format("%s.%s", "draftinfoentry", "de_draftinfo"));
        selector.add(String.format("%s.%s", "draftinfoentry", "de_draftlogid"));
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Null entries are skipped; the ids are boxed as Object so the same set can be passed to
        // getData and used in its "not in" filter.
        Set<Object> queryIds = Arrays.stream(dataEntities)
                .filter(Objects::nonNull)
                .map(o->(Object)o.getLong("id")).collect(Collectors.toSet());
        Set<DynamicObject> data = getData(queryIds);
        // Filled only to log the ids of the bills being re-scheduled.
        List<Object> ids = new ArrayList<>(data.size());
        //将重新排程重新分配支付批次
        //key和组合号值相同的为一组,用于支付
        Map<String, List<Long>> batchBillIds = new HashMap<>();
        // Groups the reloaded bills by their current batch number; bills without one stay out of
        // the map, so their clones end up with a null batch number.
        data.stream().forEach(dynamicObject -> {
            Long id = dynamicObject.getLong("id");
            String batchNum = dynamicObject.getString("batchnum");
            if(StringUtils.isNotEmpty(batchNum)){
                List<Long> billIds = batchBillIds.get(batchNum);
                if(billIds==null) {
                    billIds = new ArrayList<>(10);
                    batchBillIds.put(batchNum, billIds);
                }
                billIds.add(id);
            }
        });
        Map<Long,String> billIdsBatch = new HashMap<>(10);
        // Each old batch gets one fresh combine number, shared by all its bills. Example: bills 1
        // and 2 in batch A and bill 3 in batch B map to 1→X, 2→X, 3→Y.
        for (List<Long> idList:batchBillIds.values()){
            String batchNum = CombineUtil.generateCombineNum(RequestContext.get().getOrgId());
            idList.stream().forEach(id->billIdsBatch.put(id,batchNum));
        }
        for (DynamicObject dataEntity : data) {
            // assignmentNewValue fills the clone's new id, number and status and also clears
            // draftno on the original before the save below.
            DynamicObject clonePaySche = TmcDataServiceHelper.clone(dataEntity);
            //生成新排程单
            assignmentNewValue(clonePaySche, dataEntity,billIdsBatch);
            newAfreshSche.add(clonePaySche);
            //当前排程单状态修改为重新排程
            dataEntity.set("schedulstatus", ScheStatusEnum.AFRESHSCHE.getValue());
            dataEntity.set("paymentno", null);
            ids.add(dataEntity.getPkValue());
        }
        LOGGER.info("通过重新排程校验的排程单ID为：{}", LoggerPrintHelper.printCollectionLogger(ids));
        // Originals and clones go to one save call, so the status change and the new bills are
        // written together.
        data.addAll(newAfreshSche);
        SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Runs after process has saved; the bills are reloaded below so the checks see the stored
        // state, including batch mates that were not selected.
        super.afterProcess(dataEntities);
        List<DraftLockInfo> draftAmountLockInfos = new ArrayList<>(10);
        Map<String,Long> batchSourceBillIds = new HashMap<>(10);
        Set<Object> queryIds = Arrays.stream(dataEntities)
                .filter(Objects::nonNull)
                .map(o->(Object)o.getLong("id")).collect(Collectors.toSet());
        Set<DynamicObject> data = getData(queryIds);
        // A batch is mapped to a bill id only when some draft record in cdm_draftbillf7 is locked
        // with that bill as its source; if several bills qualify, the last one seen wins.
        data.stream().forEach(dynamicObject -> {
            Long sourceBillId = dynamicObject.getLong("id");
            String batchNum = dynamicObject.getString("batchnum");
            QFilter qFilter = new QFilter("locksourcebillid", "=", sourceBillId.toString())
                    .and(new QFilter("locksourcebilltype", "=", "psd_schedulebill"));
            boolean isExitsDraft = QueryServiceHelper.exists("cdm_draftbillf7", new QFilter[]{qFilter}) ;
            if(StringUtils.isNotEmpty(batchNum)&& isExitsDraft){
                batchSourceBillIds.put(batchNum,sourceBillId);
            }
        });
        if(batchSourceBillIds.size()>0){
            LOGGER.info("合并下批次号对应的源单ID信息:{}",batchSourceBillIds);
        }
        // Batch numbers already handled, so each batch yields exactly one lock request however
        // many of its bills were selected.
        Set<String> dealBatchNumPayScheIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            String batchNum = dataEntity.getString("batchnum");
            if(EmptyUtil.isNoEmpty(batchNum)) {
                if(dealBatchNumPayScheIds.add(batchNum)){
                    // The batch master is the source of the request: a selected master is used as
                    // is, otherwise the master is loaded by batch number with ismasterdata "1".
                    boolean isMasterData = dataEntity.getBoolean("ismasterdata");
                    if(isMasterData){
                        draftAmountLockInfos.add(buildDraftAmountLockInfo(dataEntity));
                    }else{
                        DynamicObject masterPaySche = BusinessDataServiceHelper.loadSingle("psd_schedulebill",
                                new QFilter[]{new QFilter("batchnum", "=",batchNum),
                                        new QFilter("ismasterdata", "=","1")});
                        draftAmountLockInfos.add(buildDraftAmountLockInfo(masterPaySche));
                    }
                    // Re-maps the batch to the source id of the request just built, which is the
                    // master's id; every bill of that batch is later judged by this id's lock
                    // result.
                    batchSourceBillIds.put(batchNum, draftAmountLockInfos.get(draftAmountLockInfos.size() - 1).getSourceBillId());
                }
            }else{
                // Unbatched bills each send their own request, keyed by their own id.
                draftAmountLockInfos.add(buildDraftAmountLockInfo(dataEntity));
            }
        }

        // Receipt bill ids already queued, so a receipt shared by several bills is released only
        // once.
        Set<Long> receiveIds = new HashSet<>(dataEntities.length);
        //需要释放的收款单信息
        List<JSONObject> releaseReceiveBills = new ArrayList<>(dataEntities.length);
        //需要占用的收款单信息
        List<JSONObject> callbackReceiveBills = new ArrayList<>(dataEntities.length);

        //单据互抵
        data.stream().forEach(dataEntity->{
            DynamicObject receiveBill = (DynamicObject)  dataEntity.get("dibsbalance");
            Boolean isBillBids =dataEntity.getBoolean("isbilldibs");
            //存在收款单抵扣且该收款单行没设置释放锁定信息
            if(isBillBids && EmptyUtil.isNoEmpty(receiveBill) && !receiveIds.contains(receiveBill.getLong("id"))){
                Long receiveId = receiveBill.getLong("id");
                // The release payload marks the receipt as unused and names its user by batch
                // number when there is one, else by this bill's id in usesourcebill.
                JSONObject object = new JSONObject();
                object.put("receiveBillId", receiveBill.get("id"));
                object.put("isUsed", false);
                String batchNum = dataEntity.getString("batchnum");
                if(StringUtils.isNotEmpty(batchNum)){
                    object.put("batchNum",batchNum);
                }else{
                    object.put("usesourcebill",dataEntity.getLong("id"));
                }
                releaseReceiveBills.add(object);
                //失败时用于重新占用收款单
                JSONObject rollback = new JSONObject();
                rollback.put("receiveBillId",receiveBill.get("id"));
                rollback.put("isUsed",true);
                if(StringUtils.isNotEmpty(batchNum)){
                    rollback.put("batchNum",batchNum);
                }else{
                    rollback.put("usesourcebill",dataEntity.getLong("id"));
                }
                callbackReceiveBills.add(rollback);

                receiveIds.add(receiveId);
            }
        });


        List<LockResult> lockResults = new ArrayList<>(8);
        // Becomes false when the draft step throws; the receipt step is then skipped because
        // everything has already been rolled back.
        boolean flag=true;

        //调票据服务，释放票据占用
        try {
            //调票据服务
            DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
            // Returns one result per request; a null or empty result skips the per-bill failure
            // handling, and every queued receipt is released.
            lockResults = draftLockServiceHelper.releaseOrLockDraft(draftAmountLockInfos);
            if (lockResults != null && !lockResults.isEmpty()) {
                //锁定成功的单据ID
                Set<Long> successBillIds = lockResults.stream().filter(LockResult::isSuccess)
                        .map(o -> o.getSourceBillId()).collect(Collectors.toSet());
                //锁定失败的单据（含同批次一同重排的，合并的按批次释放票据的单据）设置状态为原状态
                DynamicObject[] sourceBills = BusinessDataServiceHelper.load(newAfreshSche.stream().map(o -> o.get("sourcescheduleid")).toArray(),
                        EntityMetadataCache.getDataEntityType("psd_schedulebill"));
                // A bill is judged by its batch's mapped id, or by its own id when unbatched.
                // Example: bill 5 in batch A, which maps to master 3; if request 3 failed, bill 5
                // fails too.
                List<DynamicObject> failBills = Arrays.stream(sourceBills)
                        .filter(o -> !successBillIds.contains(batchSourceBillIds.getOrDefault(o.getString("batchnum"), o.getLong("id"))))
                        .collect(Collectors.toList());
                // Failed originals go back to the already-scheduled status.
                failBills.forEach(dataEntity -> dataEntity.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue()));
                SaveServiceHelper.save(failBills.toArray(new DynamicObject[0]));
                //删除其生成的排程单，不释放其收款单，并提示报错信息
                Set<Long> failBillIds = failBills.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
                // Clones whose source bill failed are deleted, so only successful bills keep a new
                // schedule bill.
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("psd_schedulebill"), newAfreshSche.stream()
                        .filter(o -> failBillIds.contains(o.getLong("sourcescheduleid"))).map(o -> o.getLong("id")).toArray(Long[]::new));
                // Keeps a receipt release only if the bill or batch it is tied to released its
                // drafts; failed bills keep their receipts occupied.
                releaseReceiveBills.removeIf(o -> !successBillIds.contains(o.containsKey("batchNum")
                        ? batchSourceBillIds.get(o.getString("batchNum")) : o.getLong("usesourcebill")));
                // Error messages are raised only for selected bills; failed batch mates are reset
                // above but not reported.
                createFailureMsg(Arrays.stream(dataEntities).filter(o -> failBillIds.contains(o.getLong("id"))).toArray(DynamicObject[]::new));
            }
        } catch (Exception e) {
            //删除生成的排程单
            Set<Long> pkIds = newAfreshSche.stream()
                    .filter(Objects::nonNull)
                    .map(o -> o.getLong("id")).collect(Collectors.toSet());
            // On any exception in the draft step every clone is deleted, whatever the partial
            // results were.
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("psd_schedulebill"), pkIds.toArray(new Long[0]));
            //原排程单状态恢复
            Arrays.stream(dataEntities).filter(Objects::nonNull)
                    .forEach(dataEntity -> dataEntity.set("schedulstatus",
                            ScheStatusEnum.YETSCHEDULE.getValue()));
            // Selected bills are reset and saved; batch mates that were not selected are reset by
            // restoreBatchBills.
            SaveServiceHelper.save(dataEntities);
            //同批次一同重排的排程单状态恢复
            restoreBatchBills(queryIds);
            //提示报错信息
            LOGGER.info("票据释放操作流程失败：{}", ExceptionUtils.getMessage(e));
            //失败后不再操作收款单相关，故加flag
            createFailureMsg(dataEntities);
            flag= false;
        }

        // The receipt step runs only when the draft step did not throw.
        if(flag){
            //调收款单服务
            try {
                LOGGER.info("PayScheBillAfreshScheService:Release the receiving information::{}",releaseReceiveBills.toString());
                PayScheHelper.releaseReceiveBills(releaseReceiveBills);
            } catch (Exception e) {

                //删除生成的排程单
                Set<Long> pkIds = newAfreshSche.stream()
                        .filter(Objects::nonNull)
                        .map(o -> o.getLong("id")).collect(Collectors.toSet());
                // Same full rollback as the draft failure: all clones deleted, selected bills and
                // batch mates reset.
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("psd_schedulebill"), pkIds.toArray(new Long[0]));
                //原排程单状态恢复
                Arrays.stream(dataEntities).filter(Objects::nonNull).forEach(dataEntity -> dataEntity.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue()));
                SaveServiceHelper.save(dataEntities);
                //同批次一同重排的排程单状态恢复
                restoreBatchBills(queryIds);
                //提示报错信息
                for (DynamicObject dataEntity : dataEntities) {
                    // One error per selected bill, carrying the receipt service's exception
                    // message.
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, dataEntity.getPkValue(), dataEntity.getDynamicObjectType().getName());
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("【%s】排程单收款单释放失败：%s",
                            "PayScheBillAfreshScheService_0", "tmc-psd-business"), dataEntity.getString("billno"), e.getMessage()));
                    failureMsgs.add(operateErrorInfo);
                }
                //前面释放的需要重新回调
                if(lockResults != null && !lockResults.isEmpty()){
                    // Only requests whose drafts were released are sent again, so drafts that were
                    // never released are not locked a second time.
                    Set<Long> successBillIds = lockResults.stream().filter(LockResult::isSuccess)
                            .map(o -> o.getSourceBillId()).collect(Collectors.toSet());
                    draftAmountLockInfos = draftAmountLockInfos.stream().filter(o -> successBillIds.contains(o.getSourceBillId()))
                            .collect(Collectors.toList());
                    //恢复单据锁定操作模式
                    DraftAmountLockInfo.changeDraftOpMode(draftAmountLockInfos, true);

                    //调票据服务
                    DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
                    draftLockServiceHelper.releaseOrLockDraft(draftAmountLockInfos);
                }
                //占用收款单
                LOGGER.info("PayScheBillAfreshScheService:Lock the receiving information::{}",callbackReceiveBills.toString());
                // The receipts queued for release are occupied again; an exception here or in the
                // draft re-lock is not caught in this method.
                PayScheHelper.lockReceiveBills(callbackReceiveBills);

                LOGGER.info("出纳收款单相关流程失败：{}", ExceptionUtils.getMessage(e));
            } finally {
                // Runs on success and failure, so the payload lists are empty once afterProcess
                // ends.
                releaseReceiveBills.clear();
                callbackReceiveBills.clear();
            }
        }
    }

    /**
     * 同批次一同重排（不在所选单据内）的原排程单状态恢复
     *
     * @param queryIds 所选的排程单ID
     */
    private void restoreBatchBills(Set<Object> queryIds) {
        // Only sources of clones that were not selected are loaded, the batch mates that getData
        // added, since the caller has already reset the selected ones.
        DynamicObject[] batchBills = BusinessDataServiceHelper.load(newAfreshSche.stream().map(o -> o.get("sourcescheduleid"))
                .filter(id -> !queryIds.contains(id)).toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        Arrays.stream(batchBills).forEach(batchBill -> batchBill.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue()));
        SaveServiceHelper.save(batchBills);
    }

    /**
     * 创建错误结果
     *
     * @param dataEntities
     */
    private void createFailureMsg(DynamicObject[] dataEntities) {
        // Adds one draft-release error per given bill, keyed by its primary key and entity name
        // and showing its bill number.
        for (DynamicObject dataEntity : dataEntities) {
            Object pkValue = dataEntity.getPkValue();
            String billSign = dataEntity.getDynamicObjectType().getName();
            String billNo = dataEntity.getString("billno");
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, pkValue, billSign);
            operateErrorInfo.setMessage(String.format(ResManager.loadKDString("【%s】排程单票据释放失败，详情请检查票据管理锁票日志信息",
                    "PayScheBillPayService_4", "tmc-psd-business"), billNo));
            failureMsgs.add(operateErrorInfo);
        }
    }

    /**
     * 获取需要处理的排程单，合并下批次号一同处理
     * @param queryIds 查询的排程单ID
     * @return
     */
    private Set<DynamicObject> getData(Set<Object> queryIds){
        LOGGER.info("选择的ID：{}",queryIds);
        // Loads the selected bills; the result set later also receives the batch mates so the
        // caller treats them as selected.
        DynamicObject[] dataEntities = BusinessDataServiceHelper.load(queryIds.toArray(new Long[0]),
                EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        Set<DynamicObject> data = new HashSet<>(10);
        for (DynamicObject dataEntitie : dataEntities) data.add(dataEntitie);
        Set<String> batchNumbers = new HashSet<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            //对于排票开单且锁定了票据进行重新排程
            String payBillType =dataEntity.getString(String.join(".","draftsettletype","settlementtype"));
            // Batch mates are pulled in only for bills whose draft settlement type is one of these
            // four kinds and that have a batch number and at least one draftno entry.
            if(SettleMentTypeEnum.CHECK.getValue().equals(payBillType)
                    || SettleMentTypeEnum.BUSINESS.getValue().equals(payBillType)
                    || SettleMentTypeEnum.BANK.getValue().equals(payBillType)
                    || SettleMentTypeEnum.CREDIT.getValue().equals(payBillType)){
                String batchNum= dataEntity.getString("batchnum");
                LOGGER.info("排票重新排程，批次号:{}",batchNum);
                DynamicObjectCollection draftnoList = dataEntity.getDynamicObjectCollection("draftno");
                if(StringUtils.isNotEmpty(batchNum) && draftnoList != null && draftnoList.size()>0){
                    batchNumbers.add(batchNum);
                }
            }
        }
        if(batchNumbers.size() == 0){
            return data;
        }
        LOGGER.info("存在排票重新排程的批次号是：{}",batchNumbers);
        // Finds the other bills in those batches; the selected ids are excluded so they are not
        // loaded twice.
        DynamicObjectCollection entries = QueryServiceHelper.query("psd_schedulebill", "id",
                new QFilter[]{new QFilter("batchnum", "in",batchNumbers).and(
                        new QFilter("id", "not in",queryIds))});
        if(entries.size() == 0){
            return data;
        }
        Set<Object> entryIds = entries.stream().filter(Objects::nonNull).filter(o->!queryIds.contains(o)).map(o->(Object)o.getLong("id")).collect(Collectors.toSet());
        if(entryIds.size() == 0){
            return data;
        }
        LOGGER.info("存在排票重新排程且拥有相同批次号的ID：{}",entryIds);
        // The ids from the query are loaded again as full bills so they can be cloned and saved
        // like the selected ones.
        dataEntities = BusinessDataServiceHelper.load(entryIds.toArray(new Long[0]),
                EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        if(dataEntities.length ==0){
            return data;
        }
        for (DynamicObject dataEntity : dataEntities) data.add(dataEntity);
        return data;
    }

    /**
     * 排程单复制，字段填写新值
     * @param clonePaySche
     * @param sourcePaySche
     */
    private void assignmentNewValue(DynamicObject clonePaySche, DynamicObject sourcePaySche,Map<Long,String> billIdsBatch) {
        //重新设置id,单据编号,修改时间,创建人,修改人
        Long pkId = DB.genLongId(EntityMetadataCache.getDataEntityType("psd_schedulebill").getAlias());
        clonePaySche.set("id", pkId);
        // Clones start in scheduling state; a charge-back later replaces this with status.
        clonePaySche.set("schedulstatus", ScheStatusEnum.SCHEDULING.getValue());
        //将排程成功排程结果id置空
        clonePaySche.set("schedealid", null);
        // sourcescheduleid links the clone to its original; afterProcess and restoreBatchBills
        // rely on it to find and roll back both.
        clonePaySche.set("prescheduleid", sourcePaySche.getLong("prescheduleid"));
        clonePaySche.set("sourcescheduleid", sourcePaySche.getPkValue());
        clonePaySche.set("modifytime", DateUtils.getCurrentDate());
        //设置审核日期
        clonePaySche.set("auditdate", sourcePaySche.getDate("auditdate"));
        //billno为了保证唯一性，需要重新生成
        clonePaySche.set("billno", CodeRuleHelper.generateNumber("psd_schedulebill", clonePaySche, String.valueOf(clonePaySche.getDynamicObject("company").getPkValue()), ""));
        //调度人处理
        clonePaySche.set("creator", RequestContext.get().getUserId());
        clonePaySche.set("modifier", RequestContext.get().getUserId());

        // Draft, amount, channel, offset and error fields are reset so the clone starts with no
        // allocation and no receipt offset.
        clonePaySche.set("draftno", null);
        clonePaySche.set("amount", BigDecimal.ZERO);
        clonePaySche.set("paymentchannel", null);
        clonePaySche.set("draftamt", BigDecimal.ZERO);
        clonePaySche.set("limitbank", null);
        clonePaySche.set("iscasexitbill", "0");
        clonePaySche.set("backreason", null);
        clonePaySche.set("isbilldibs", false);
        clonePaySche.set("balance", BigDecimal.ZERO);
        clonePaySche.set("dibsbalance", null);
        clonePaySche.set("payerrmsg", null);

        // The fresh batch number chosen in process, or null when the original had none.
        String batchNum = billIdsBatch.get(sourcePaySche.getLong("id"));
        //电子汇票
        BigDecimal draftAmount = sourcePaySche.getBigDecimal("draftamt");
        DynamicObjectCollection draftNoList = sourcePaySche.getDynamicObjectCollection("draftno");
        // The new batch number is kept only if the original had drafts, a batch and a nonzero
        // draftamt. Example: draftamt 0 gives a null batch number and master flag, so the clone
        // becomes unbatched.
        if(CollectionUtils.isNotEmpty(draftNoList) && StringUtils.isNotEmpty(batchNum) &&
                draftAmount != null && BigDecimal.ZERO.compareTo(draftAmount) != 0){
            clonePaySche.set("batchnum",batchNum);
        }else {
            clonePaySche.set("batchnum",null);
            clonePaySche.set("ismasterdata",null);
        }

        // A charge-back clone is cut loose from batching and offsets whatever the checks above
        // chose.
        if(isChargeBack){
            clonePaySche.set("ismasterdata",null);
            clonePaySche.set("isbilldibs",false);
            clonePaySche.set("dibsbalance",null);
            clonePaySche.set("batchnum",null);
            clonePaySche.set("draftpayacct",null);
            clonePaySche.set("schedulstatus", status);
        }

        DynamicObject applysettletype = sourcePaySche.getDynamicObject("applysettletype");
        if(EmptyUtil.isNoEmpty(applysettletype)){
            String settlementtype = applysettletype.getString("settlementtype");
            // Settlement types "2", "5", "6" and "7" put the applied type into draftsettletype;
            // any other type goes into settletype, and the other field is cleared.
            List<String> draftTypeList = Arrays.asList("2","5","6","7");
            if(draftTypeList.contains(settlementtype)){
                clonePaySche.set("draftsettletype",applysettletype);
                clonePaySche.set("settletype",null);
            }else{
                clonePaySche.set("settletype",applysettletype);
                clonePaySche.set("draftsettletype",null);
            }

            // Type "0" uses cash accounts and leaves acctbank untouched; any other type uses bank
            // accounts and copies the applied account.
            if("0".equals(applysettletype.getString("settlementtype"))){
                clonePaySche.set("acctbanktype", "cas_accountcash");
            }else{
                clonePaySche.set("acctbanktype", "bd_accountbanks");
                clonePaySche.set("acctbank", sourcePaySche.getDynamicObject("applyacctbank"));
            }
        }
        // Set after the reset above, so the clone's channels always end up as the original's
        // applied pay channel.
        clonePaySche.set("draftpaymethod", "draftpay");
        clonePaySche.set("paymentchannel", sourcePaySche.get("applypaychannel"));
        clonePaySche.set("draftpaychannel", sourcePaySche.get("applypaychannel"));
        //清空源单票据信息，防止重复锁票
        sourcePaySche.set("draftno",null);
        //清空明细信息
        DynamicObjectCollection draftInfoEntry = clonePaySche.getDynamicObjectCollection("draftinfoentry");
        // Draft detail rows are cleared on the clone only; the original keeps them for the release
        // request.
        draftInfoEntry.clear();
        LOGGER.info("进行重新排程的单为：{}，\n重新排程产生的新单为：{}", sourcePaySche.getPkValue(), clonePaySche.getPkValue());
    }


    /**
     * Builds the release request for one bill: source id, entity name, bill number and one
     * sub-entry per draft.
     */
    public DraftLockInfo buildDraftAmountLockInfo(DynamicObject payScheBill) {
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        //锁定源单ID
        draftLockInfo.setSourceBillId(payScheBill.getLong("id"));
        //锁定源单类型
        draftLockInfo.setSourceBillType(payScheBill.getDataEntityType().getName());
        //单据编号
        draftLockInfo.setBizBillNo(payScheBill.getString("billno"));
        List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(3);
        String draftPayMethod = payScheBill.getString("draftpaymethod");
        // Only draftpaymethod "draftbook" is passed to PayScheHelper as the draft-book case.
        boolean isDraftBook = "draftbook".equals(draftPayMethod);
        List<DynamicObject> draftCol = payScheBill.getDynamicObjectCollection("draftinfoentry");
        boolean isOld=false;
        // When the detail entry is empty, the drafts come from the draftno field instead: their
        // ids are read through fbasedataid, id and amount are queried from cdm_draftbillf7, and
        // isOld tells PayScheHelper which row shape it gets.
        if(EmptyUtil.isEmpty(draftCol)){
            DynamicObjectCollection draftnos = payScheBill.getDynamicObjectCollection("draftno");
            List<Long> draftnoIds= draftnos.stream().map(v-> v.getDynamicObject("fbasedataid")
                    .getLong("id")).collect(Collectors.toList());
            DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7", "id,amount",
                    new QFilter[]{new QFilter("id", "in", draftnoIds)});
            draftCol = new ArrayList<>(draftArr);
            isOld = true;
        }
        // One sub-entry per draft row; an empty row list yields a request with no sub-entries.
        for (DynamicObject draftInfo : draftCol) {
            DraftAmountLockSubInfo releaseLockInfo = PayScheHelper.getReleaseLockInfo(
                    payScheBill, isDraftBook, false, draftInfo,isOld);
            draftAmountLockSubInfoList.add(releaseLockInfo);
        }
        // Added to the list the request already holds rather than replacing it.
        draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
        return draftLockInfo;
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        // Errors gathered in afterProcess become error entries on the returned operation result.
        if (failureMsgs != null && !failureMsgs.isEmpty()) {
            for (OperateErrorInfo failureMsg : failureMsgs) {
                e.addErrorInfo(failureMsg);
            }
        }
    }

    /**
     * Has effect only with setChargeBack(true) and must be called before process.
     */
    public void setStatus(String status){
        this.status = status;
    }


    /**
     * Must be called before process, since assignmentNewValue reads it once per clone.
     */
    public void setChargeBack(Boolean chargeBack){
        this.isChargeBack = chargeBack;
    }

}
