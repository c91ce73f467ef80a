/*
 * Saves or submits payment schedule processing bills from serialized calculation models passed in
 * operation variables. process deserializes the cached models, including bills marked for
 * deletion, and sends them into saveCachePaySche for each processing bill. saveCachePaySche copies
 * each model onto its schedule bill, handling transfer to the next period and its undo,
 * charge-backs and split bills. It then saves the schedule bills, charges back and deletes
 * downstream bills, and saves or submits the processing bill. The bills marked for deletion are
 * removed last, through a shared draft lock helper that handlerException rolls back on failure.
 */
package kd.tmc.psd.business.opservice.payscheprocessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.autosche.AutoScheHelper;
import kd.tmc.psd.business.service.paysche.data.PayScheDataTransfer;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.provider.PayScheBaseDataProvider;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;
import kd.tmc.psd.business.utils.PayScheduleUtil;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

public class PayScheProcSaveOrSubmit extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayScheProcSaveOrSubmit.class);

    /**
     * When true the processing bill is submitted with its adjustment count raised by one;
     * otherwise it is only saved.
     */
    private boolean isSubmit;

    /**
     * Kept as a field so handlerException can roll back the same instance that the delete step
     * used.
     */
    private DraftLockServiceHelper draftLockServiceHelper;

    public PayScheProcSaveOrSubmit(boolean isSubmit) {
        this.isSubmit = isSubmit;
        this.draftLockServiceHelper = new DraftLockServiceHelper();
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> opVariable = getOperationVariable();
        // Serialized list of calculation models; if it is empty or absent, the operation does
        // nothing at all.
        String cacheDateStr = opVariable.get("key_payschemodel");
        logger.info("待保存的缓存中数据为:{}", cacheDateStr);
        if (EmptyUtil.isNoEmpty(cacheDateStr)) {
            List<PayScheCalcModel> scheData = PayScheCalcModel.deserializeList(cacheDateStr);
            String allDeleteScheduleBills = opVariable.getOrDefault("deleteScheduleBillList", null);
            List<PayScheCalcModel> allDeleteScheduleList = EmptyUtil.isNoEmpty(allDeleteScheduleBills) ? PayScheCalcModel.deserializeList(allDeleteScheduleBills) : new ArrayList<>(10);
            // Deleted bills are merged into the main list so their last state is saved with the
            // others before they are deleted at the end of process.
            scheData.addAll(allDeleteScheduleList);
            List<PayScheCalcModel> scheDataList = scheData.stream().filter(Objects::nonNull).filter(o -> !o.isArchiveMerger()).collect(Collectors.toList());
            // Archive-merger models are keyed by batch number, and when two share a batch number
            // the first one is kept.
            Map<String, PayScheCalcModel> mergeData = scheData.stream().filter(o -> o.isArchiveMerger()).collect(Collectors.toMap(o -> o.getBatchnum(), o -> o, (o1, o2) -> o1));
            for (DynamicObject payScheProcessor : dataEntities) {
                this.saveCachePaySche(payScheProcessor, scheDataList, mergeData);
            }
            this.processDeletePayScheduleBill(allDeleteScheduleList);
        }
    }

    /**
     * Loads the schedule bills named by the deleted models' schedule IDs and hands them to the
     * shared delete routine with the draft lock helper; an empty list or no loaded bills does
     * nothing.
     */
    private void processDeletePayScheduleBill(List<PayScheCalcModel> allDeleteScheduleList) {
        if (EmptyUtil.isEmpty(allDeleteScheduleList)) {
            return;
        }

        List<Object> payScheBillIds = allDeleteScheduleList.stream().map(PayScheCalcModel::getScheId).collect(Collectors.toList());
        DynamicObject[] payScheBills = TmcDataServiceHelper.load(payScheBillIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        if (EmptyUtil.isNoEmpty(payScheBills)) {
            PayScheduleUtil.processPayScheduleBillDelete(payScheBills, this.draftLockServiceHelper);
        }
    }


    /**
     * Applies every non-merger model to its schedule bill, then runs the save, charge-back and
     * delete steps on psd_schedulebill, and finally saves or submits the processing bill found by
     * processorid.
     */
    private void saveCachePaySche(DynamicObject processor, List<PayScheCalcModel> scheList, Map<String, PayScheCalcModel> mergeData) {
        logger.info("开始保存缓存中的数据，当前保存的排程处理单动态对象为: {}",
                LoggerPrintHelper.printDyObjLoggerByToString(processor));

        PayScheDataTransfer dataTransfer = new PayScheDataTransfer();
        PayScheBaseDataProvider dataProvider = new PayScheBaseDataProvider(scheList);

        Long processorId = processor.getLong("processorid");
        List<Long> scheBillIds = scheList.stream().map(PayScheCalcModel::getScheId).collect(Collectors.toList());
        List<Object> waitChargebackIdList = new ArrayList<>();
        DynamicObject[] scheBills = TmcDataServiceHelper.load(scheBillIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        Map<Object, DynamicObject> scheBillFromDbMap = Stream.of(scheBills).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
        List<Object> waiteSaveScheBill = new ArrayList<>(scheList.size());

        // Status of each bill's downstream next-period bill, keyed by that bill's ID; it is read
        // when transfer to the next period is undone.
        Map<Long, String> scheStatusMap = AutoScheHelper.getNextBillStatusMap(Arrays.asList(scheBills));
        List<Long> nextBillIds = new ArrayList<>(scheBills.length);

        StringBuilder errorMsg = new StringBuilder();

        for (PayScheCalcModel paySche : scheList) {
            DynamicObject scheBill = scheBillFromDbMap.get(paySche.getScheId());
            if (scheBill == null) {
                // Split-out or difference-split bills are not in the database yet, so the original
                // bill at the top of the split chain is cloned as their base; if no such original
                // is found or loaded, the model is skipped.
                Long topSplitId = PayScheCalcModel.getTopSplitId(paySche, scheList); // 寻找最原始拆分的单据
                logger.info("无法从DB中找到排程单,为拆分出的单据 or 差额拆分的单据,其拆分id为:{}, 拆分的原始单据为: {}",
                        topSplitId, scheBillFromDbMap.get(topSplitId));
                if(topSplitId == null)
                    continue;
                DynamicObject originSplitData = scheBillFromDbMap.get(topSplitId);
                if(originSplitData == null)
                    continue;
                scheBill = TmcDataServiceHelper.clone(originSplitData);
                logger.info("拆分出来的单据为:{}", LoggerPrintHelper.printDyObjLoggerByToString(scheBill));
            }
            String scheBillFromDbStatus = scheBill.getString("schedulstatus");
            String scheNewStatus = paySche.getScheStatus();

            dataTransfer.transCalcModelPropsToPayScheData(scheBill, paySche, dataProvider, mergeData);
            logger.info("转换数据完毕，排程计算信息转换到排程单对象中，CalcModel:{}, PayScheData:{}",
                    paySche.serialize(), LoggerPrintHelper.printDyObjLoggerByToString(scheBill));
            // The amount awaiting payment is reset to the apply amount after every transfer,
            // whatever the model carried.
            scheBill.set("waitpayamt", scheBill.get("applyamt"));

            // A charge-back is queued only when the status is newly becoming charged back, so
            // bills that were already charged back are not charged back again.
            if (ScheStatusEnum.YETCHARGEBACK.getValue().equals(scheNewStatus)
                    && !ScheStatusEnum.YETCHARGEBACK.getValue().equals(scheBillFromDbStatus)) {
                waitChargebackIdList.add(scheBill.getPkValue());
            }

            // Moving from scheduling to next period creates a next-period bill, saves it in the
            // same batch and links it through nextscheduleid.
            if(ScheStatusEnum.SCHEDULING.getValue().equals(scheBillFromDbStatus)
                    && ScheStatusEnum.TONEXT.getValue().equals(scheNewStatus)) {  // 排程中状态 -> 转下期
                logger.info("排程中状态转下期，生成下游单据");
                DynamicObject newScheduleBill = AutoScheHelper.transToNextPeriod(scheBill);
                waiteSaveScheBill.add(newScheduleBill);
                scheBill.set("nextscheduleid", newScheduleBill.getLong("id"));

            } else if(ScheStatusEnum.TONEXT.getValue().equals(scheBillFromDbStatus)
                    && ScheStatusEnum.SCHEDULING.getValue().equals(scheNewStatus)) {  // 转下期 -> 排程中

                logger.info("转下期->排程中,先校验下游单据状态,再删除下游单据");
                // A missing status (null) still allows the undo; any status other than not
                // scheduled records an error and skips this bill.
                String nextBillStatus = scheStatusMap.get(scheBill.getLong("nextscheduleid"));
                if(nextBillStatus != null && !ScheStatusEnum.NOSCHEDULE.getValue().equals(nextBillStatus)) {
                    errorMsg.append(String.format(ResManager.loadKDString("%s：只有当转下期生成的付款排程单状态为未排程时，才能撤销转下期。", "PayScheServiceImpl_43", "tmc-psd-business", new Object[0]), scheBill.getString("billno")));
                    continue;
                }
                // The downstream ID is queued for deletion and the link is cleared, so the saved
                // bill no longer points at a bill that is about to be removed.
                nextBillIds.add(scheBill.getLong("nextscheduleid"));
                scheBill.set("nextscheduleid", null);

            }

            // A difference split never keeps a next-period link, even one set just above.
            if (paySche.isDiffSplit()) {
                logger.info("差额拆分，清空转下期ID");
                scheBill.set("nextscheduleid", null);
            }

            waiteSaveScheBill.add(scheBill);
        }
        // Errors are collected across all bills and thrown before anything is saved, so one
        // blocked undo stops the whole batch.
        if (errorMsg.length() > 0) {
            throw new KDBizException(errorMsg.toString());
        }
        logger.info("开始执行 {} 单据的保存操作,保存的单据为: {}",
                "psd_schedulebill", LoggerPrintHelper.printDyObjLoggerByToString(waiteSaveScheBill.toArray(new DynamicObject[0])) );
        // The save runs before the charge-back and delete steps, so those steps work on the stored
        // state; a failed save throws with the decoded messages.
        OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "psd_schedulebill", waiteSaveScheBill.toArray(new DynamicObject[waiteSaveScheBill.size()]), OperateOption.create());
        if (!executeOperate.isSuccess()) {
            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(executeOperate));
        }

        if (!CollectionUtils.isEmpty(waitChargebackIdList)) {
            OperateOption option = OperateOption.create();
            // Validation is skipped for this charge-back, which runs on the IDs saved just above.
            option.setVariableValue("key_isskipvalidate", "true");
            logger.info("开始执行 {} 单据的退单操作,退单的单据为: {}",
                    "psd_schedulebill", LoggerPrintHelper.printCollectionLogger(waitChargebackIdList));
            OperationResult result = OperationServiceHelper.executeOperate("chargeback", "psd_schedulebill", waitChargebackIdList.toArray(), option);
            if (!result.isSuccess()) {
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
            }
        }

        if(!EmptyUtil.isEmpty(nextBillIds)) {
            // 删除转下期
            logger.info("开始删除已转下期的下游单据,删除的单据ID为: {}", LoggerPrintHelper.printCollectionLogger(nextBillIds));
            // nextBillIds is only filled from bills that came from or were cloned from scheBills,
            // so scheBills has at least one element here.
            DeleteServiceHelper.delete(scheBills[0].getDataEntityType(), nextBillIds.toArray(new Long[nextBillIds.size()]));
        }

        DynamicObject dbProcessor = TmcDataServiceHelper.loadSingle(processorId, EntityMetadataCache.getDataEntityType("psd_schedealbill"));
        // Only the description is copied from the incoming entity onto the freshly loaded
        // processing bill.
        dbProcessor.set("description", processor.getString("description"));

        if (this.isSubmit) {
            // The new count comes from the incoming entity, not the loaded one, e.g. an incoming
            // count of 2 is written as 3.
            dbProcessor.set("adjustcount", processor.getInt("adjustcount") + 1);
            logger.info("开始执行 {} 单据的提交操作,退单的单据为: {}",
                    "psd_schedealbill", LoggerPrintHelper.printDyObjLoggerByToString(dbProcessor));
            TmcOperateServiceHelper.execOperate("submit", "psd_schedealbill", new DynamicObject[]{dbProcessor}, OperateOption.create());
        } else {
            SaveServiceHelper.save(new DynamicObject[]{dbProcessor});
        }
    }

    /**
     * Runs the base rollback and then asks the draft lock helper used by the delete step to roll
     * back.
     */
    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.afterProcessRollback(dataEntities);
        this.draftLockServiceHelper.rollback();
    }
}
