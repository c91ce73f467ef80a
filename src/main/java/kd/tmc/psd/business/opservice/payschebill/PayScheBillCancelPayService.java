/*
 * Cancels payment for payment schedule bills and undoes the linked cas_paybill payment bills.
 * process sets each bill back to YETSCHEDULE, switches its paybill-type entries to schebill and
 * saves. It records the switched entries and their payment bill ids in instance fields.
 * afterProcess runs the schecanclepay operation on those payment bills and, on success, resets
 * waitpayamt, moves or releases draft locks, sends letter-of-credit chargeback rows and clears
 * settlement numbers. On any exception, rollback reads the same fields to restore the schedule
 * bills and re-run schecanclepay with isrollback set, so process must run first on the same
 * instance.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;
import kd.tmc.psd.common.helper.PayScheHelper;
import kd.tmc.psd.common.model.DisposeRowInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 付款排程单，取消付款操作
 *
 */
public class PayScheBillCancelPayService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayScheBillCancelPayService.class);
    /**
     * Built once per service instance in the constructor; afterProcess uses it to move draft locks
     * to schedule bills or to release them.
     */
    private DraftLockServiceHelper draftLockServiceHelper;
    private static final String SELECT_FIELDS = "id, arrivalno, entrys,entrys.payid,entrys.payno,entrys.operatetype";
    public PayScheBillCancelPayService(){
        draftLockServiceHelper = new DraftLockServiceHelper();
    }

    @Override
    public List<String> getSelector() {
        // Adds the header, entry and draft fields that process, afterProcess and rollback read
        // from dataEntities, so they are loaded before those methods run.
        List<String> selector = super.getSelector();
        selector.add("schedulstatus");
        selector.add("payid");
        selector.add("entrys");
        selector.add("batchnum");
        selector.add("entrys");
        selector.add("e_payid");
        selector.add("e_payentryid");
        selector.add("e_billtype");
        selector.add("balanceamt");
        selector.add("waitpayamt");
        selector.add("applyamt");
        selector.add("iscasexitbill");
        selector.add("ismasterdata");
        selector.add("draftno");
        selector.add("draftpaymethod");
        selector.add("settletype");
        selector.add("settletnumber");
        return selector;
    }
    /**
     * Maps each schedule bill id to the ids of the entries process switched from paybill to
     * schebill; rollback restores only these entries.
     */
    private Map<Long, List<Long>> oldEntryMap = new HashMap<>();
    /**
     * Holds the e_payid of every switched entry in visiting order, with duplicates kept if two
     * entries name the same payment bill; both the cancel call and the rollback call use this
     * list.
     */
    private List<Long> payBillIds = new ArrayList<>();
    /**
     * Maps each payment bill id to the schedule bill that referenced it; if two schedule bills
     * name the same payment bill, the later one wins.
     */
    private Map<Long, DynamicObject> payScheMapPayBill = new HashMap<>();

    @Override
    public void process( DynamicObject[] dataEntities) throws KDException {
        // Boolean.parseBoolean treats null and any text other than a case-insensitive "true" as
        // false, so iscasexitbill is set to "1" only for an explicit "true".
        String isCasExit = getOperationVariable().get("iscasexit");
        List<Object> ids = new ArrayList<>(dataEntities.length);
        for (DynamicObject payScheBill : dataEntities) {
            List<Long> oldEntry = new ArrayList<>();
            // Every bill is set to YETSCHEDULE, even one with no paybill entries.
            payScheBill.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
            if(Boolean.parseBoolean(isCasExit))
                payScheBill.set("iscasexitbill","1");
            DynamicObjectCollection entrys = payScheBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entrys) {
                // Only entries of bill type paybill are converted and recorded; entries of other
                // types are left as they are.
                if (!"paybill".equals(entry.getString("e_billtype"))) {
                    continue;
                }
                entry.set("e_billtype", "schebill");
                oldEntry.add(entry.getLong("id"));
                payBillIds.add(entry.getLong("e_payid"));
                payScheMapPayBill.put(entry.getLong("e_payid"),payScheBill);
            }
            // A bill with no paybill entries still gets an empty list, so rollback's lookup by id
            // finds a list for every bill processed here.
            oldEntryMap.put(payScheBill.getLong("id"), oldEntry);
            ids.add(payScheBill.getPkValue());
        }
        logger.info("通过付款排程单撤回校验的排程单为：{}", LoggerPrintHelper.printCollectionLogger(ids));
        // The switched status and entries are saved here, before afterProcess loads and cancels
        // the payment bills.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        try {

            // The payment bills are loaded before the cancel operation runs; later saves of
            // releasePayBillDys and updatePayBills write these loaded objects.
            DynamicObject[] payBills = TmcDataServiceHelper.load(payBillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
            OperateOption option = OperateOption.create();
            OperationResult opResult = null;
            // The cancel operation runs inside its own requiresNew transaction scope, which
            // try-with-resources closes.
            try (TXHandle txHandle = TX.requiresNew("txcancelpay")) {
                logger.info("开始执行退单操作 schecanclepay，退单操作的id：{}，操作类型：{}", LoggerPrintHelper.printCollectionLogger(payBillIds), option);
                opResult = TmcOperateServiceHelper.execOperate("schecanclepay", "cas_paybill", payBillIds.toArray(), option);
            }
            // On failure, the else branch throws so that the catch block runs rollback.
            if (opResult.isSuccess()) {
                // 待付金额重置为申请金额
                for (DynamicObject payScheBill : dataEntities) {
                    // Example: a bill with applyamt 500 and waitpayamt 0 is saved with waitpayamt
                    // 500.
                    BigDecimal applyAmt = payScheBill.getBigDecimal("applyamt");
                    payScheBill.set("waitpayamt", applyAmt);
                }
                SaveServiceHelper.save(dataEntities);
                // 批次汇总单ID 关系集合
                Map<String, Long> batchMasterIdMap = Arrays.stream(dataEntities).filter(d -> d.getBoolean("ismasterdata") && StringUtils.isNoneBlank(d.getString("batchnum"))).collect(Collectors.toMap(d -> d.getString("batchnum"), d -> d.getLong("id")));
                // Holds the master id that the last change-lock entry targeted; starting at 0 lets
                // the first batch bill through. Example: payment bills A and B both in batch X
                // with master 10: A sets tmpMasterId to 10, B matches and is skipped, so one
                // change-lock entry covers the run.
                Long tmpMasterId = 0L;
                List<DraftLockInfo> linkInfoList = new ArrayList<>(8); //需要下面变更票锁定的数据
                List<DraftLockInfo> releaseDraftInfos=new ArrayList<>(10);//需要释放票据的数据
                List<DynamicObject> releasePayBillDys = new ArrayList<>(payBills.length);
                Set<DynamicObject> updatePayBills = new HashSet<>(8);
                List<Map<String, Object>>  payBillsParamsToLC = new ArrayList<>(16);
                for (DynamicObject payBill : payBills) {
                    //把付款单对应的票锁定金额改为撤回
                    Long pkValue = payBill.getLong("id");
                    String billno = payBill.getString("billno");
                    // Each loaded payment bill id came from payBillIds, so its schedule bill is
                    // found in this map.
                    DynamicObject paySche = payScheMapPayBill.get(pkValue);
                    Long payScheId = paySche.getLong("id");
                    String batchnum = paySche.getString("batchnum");
                    // 只有批次号为空 或者为汇总单时才会做回写现金单
                    if(!EmptyUtil.isNoEmpty(batchnum) || paySche.getBoolean("ismasterdata")){
                        // 检查当前结算单的结算方式是否为信用证
                        if (PayScheHelper.isLCSettlement(payBill)) {
                            // 获取要回写信用证的信息
                            List<Map<String, Object>> param = payBillProcess(payBill);
                            // payBillProcess copies settletnumber into each row, so it must run
                            // before the field is cleared on the next step.
                            payBillsParamsToLC.addAll(param);
                            // 清空付款单中的结算号
                            payBill.set("settletnumber", null);
                            // A HashSet keeps each payment bill object once, even if more than one
                            // path adds it.
                            updatePayBills.add(payBill);
                        }
                        DynamicObjectCollection drafts = payBill.getDynamicObjectCollection("draftbill");
                        DynamicObjectCollection payScheDrafts = paySche.getDynamicObjectCollection("draftno");
                        String draftPayMethod = paySche.getString("draftpaymethod");
                        //票据支付方式是否为 draftbook
                        boolean isDraftBook = "draftbook".equals(draftPayMethod);
                        // When the schedule bill has no draftno entries, the drafts held by the
                        // payment bill are released; otherwise the lock is moved back to a
                        // schedule bill.
                        if(EmptyUtil.isEmpty(payScheDrafts)){
                            List<DynamicObject>  needReleaseDraftInfos = payBill.getDynamicObjectCollection("cas_draftinfo");
                            boolean isOld = false;
                            // With no cas_draftinfo rows, the draft list is rebuilt from the
                            // draftbill base data. It queries id and amount from cdm_draftbillf7,
                            // and isOld tells getReleaseLockInfo which row shape it receives.
                            if(EmptyUtil.isEmpty(needReleaseDraftInfos)){
                                //查询付款单所有已占用的原票信息
                                isOld = true;
                                DynamicObjectCollection draftbills = payBill.getDynamicObjectCollection("draftbill");
                                //圈存原票信息集合
                                Set<Long> needLockDraftIds = new HashSet<>();
                                draftbills.stream().filter(o-> o.getDynamicObject("fbasedataid")!=null).forEach(o-> needLockDraftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                                DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", needLockDraftIds)});
                                 needReleaseDraftInfos = new ArrayList<>(draftArr);
                            }
                            DraftLockInfo draftLockInfo = new DraftLockInfo();
                            draftLockInfo.setBizBillNo(billno);
                            draftLockInfo.setSourceBillId(payBill.getLong("id"));
                            draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
                            List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(10);
                            // Builds one release sub-entry per draft. The payment bill is added to
                            // releasePayBillDys once per draft, so a bill with three drafts
                            // appears three times in the later save array.
                            for (DynamicObject needReleaseDraftInfo : needReleaseDraftInfos) {
                                DraftAmountLockSubInfo draftAmountLockSubInfo =  kd.tmc.psd.business.service.paysche.helper.PayScheHelper.getReleaseLockInfo(payBill, isDraftBook,false,needReleaseDraftInfo,isOld);
                                draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
                                releasePayBillDys.add(payBill);
                            }
                            draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                            // The lock info is added even when the payment bill had no drafts and
                            // its sub-list is empty.
                            releaseDraftInfos.add(draftLockInfo);
                        }else{
                            // Locks are moved only when the payment bill carries draftbill
                            // entries.
                            if (!CollectionUtils.isEmpty(drafts)){
                                // 票据锁定从付款单转回排程单
                                DraftLockInfo draftLockInfo = kd.tmc.psd.business.service.paysche.helper.PayScheHelper.getPayToSchChangeLockInfo(pkValue, payScheId);
                                draftLockInfo.setSourceBillId(pkValue);
                                draftLockInfo.setSourceBillType("cas_paybill");
                                // Batch members point the lock at their batch master; bills
                                // without a batch number point it at their own schedule bill.
                                if(StringUtils.isNoneBlank(batchnum)){
                                    Long curMasterId  = batchMasterIdMap.get(batchnum);
                                    if(tmpMasterId.equals(curMasterId)){
                                        // Skips this payment bill because the same master already
                                        // got a change-lock entry on the previous pass.
                                        continue;
                                    }
                                    draftLockInfo.setTargetBillId(curMasterId);
                                    tmpMasterId = curMasterId;
                                }else {
                                    draftLockInfo.setTargetBillId(payScheId);
                                }

                                draftLockInfo.setTargetBillType("psd_schedulebill");
                                linkInfoList.add(draftLockInfo);
                            }
                        }
                    }
                }
                logger.info("开始执行退单操作，进行票据释放，票据为：{}", LoggerPrintHelper.printObjectLoggerByToString(linkInfoList));
                if(!CollectionUtils.isEmpty(linkInfoList)){
                    // Lock changes run before releases; each call is skipped when its list is
                    // empty.
                    draftLockServiceHelper.changeDraftLock(linkInfoList);
                }
                if(!CollectionUtils.isEmpty(releaseDraftInfos)){
                    // 释放票据后清空付款单上的票据信息
                    draftLockServiceHelper.releaseOrLockDraft(releaseDraftInfos);
                    for(DynamicObject releasePayBillDy:releasePayBillDys){
                        releasePayBillDy.getDynamicObjectCollection("draftbill").clear();
                        releasePayBillDy.getDynamicObjectCollection("cas_draftinfo").clear();
                    }
                    TmcDataServiceHelper.save(releasePayBillDys.toArray(new DynamicObject[0]));
                }
                if(!CollectionUtils.isEmpty(payBillsParamsToLC)){
                    // 把信用证信息反写回信用证
                    DispatchServiceHelper.invokeBizService("tmc", "lc",
                            "letterCreditPayService", "execute", payBillsParamsToLC);
                }
                if(!CollectionUtils.isEmpty(updatePayBills)){
                    // 把清空的结算号信息回写到付款单
                    TmcDataServiceHelper.save(updatePayBills.toArray(new DynamicObject[0]));
                }
            } else {
                // 由下方 catch 回滚并提示失败信息
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(opResult));
            }
        } catch (Exception e) {
            // Any exception, including one from loading or saving, restores the schedule bills and
            // re-runs the payment bill operation. The error is then thrown again with the original
            // message inserted into the localized text.
            rollback(dataEntities);
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("取消付款失败:%s", "PayScheBillCancelPayService_0", "tmc-psd-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * Sets each schedule bill to PAYING with iscasexitbill "0" and turns the recorded entries back
     * to paybill, then saves. It then re-runs schecanclepay over the same payBillIds in a new
     * transaction scope; the only difference from the first call is the isrollback option.
     */
    private void rollback(DynamicObject[] dataEntities) {
        for (DynamicObject paySche : dataEntities) {
            paySche.set("schedulstatus", ScheStatusEnum.PAYING.getValue());
            paySche.set("iscasexitbill","0");
            // The ids were recorded by process for this bill; entries not in the list keep their
            // current bill type.
            List<Long> entryIds = oldEntryMap.get(paySche.getPkValue());
            DynamicObjectCollection entrys = paySche.getDynamicObjectCollection("entrys");
            for (DynamicObject entryEntity : entrys) {
                if (entryIds.contains(entryEntity.getLong("id"))) {
                    entryEntity.set("e_billtype", "paybill");

                }
            }

        }
        SaveServiceHelper.save(dataEntities);
        try (TXHandle txHandle = TX.requiresNew("txcancelpay")) {
            OperateOption option = OperateOption.create();
            // The flag is passed as the string "true", not as a boolean.
            option.setVariableValue("isrollback", String.valueOf(true));
            logger.info("撤回操作失败，开始回滚操作，回滚数据 ID：{}，操作类型：{}", LoggerPrintHelper.printCollectionLogger(payBillIds), option);
            TmcOperateServiceHelper.execOperate("schecanclepay", "cas_paybill", payBillIds.toArray(), option);
        }
    }

    /**
     * Builds one chargeback map per payment bill entry row, with issuccess false and operate
     * chargeback. Each map combines row amounts and source keys with header fields; a missing org,
     * bank, currency or settletype reference is sent as 0L. afterProcess forwards the result to
     * the letter-of-credit service.
     */
    private List<Map<String, Object>> payBillProcess(DynamicObject paymentBill) {
        List<Map<String, Object>> disposeData = new ArrayList<>(16);
        DynamicObjectCollection entry = paymentBill.getDynamicObjectCollection("entry");
        for (DynamicObject row : entry) {
            Map<String, Object> disposeRow = new DisposeRowInfo()
                    .setKeyValue("issuccess", false)
                    .setKeyValue("sourceentity", paymentBill.getString("sourcebilltype"))
                    .setKeyValue("sourcebillid", paymentBill.getLong("sourcebillid"))
                    .setKeyValue("sourcepk", row.getLong("e_sourcebillid"))
                    .setKeyValue("sourceentrypk", row.getLong("e_sourcebillentryid"))
                    .setKeyValue("sourceentryno", row.getLong("e_corebillentryseq"))
                    .setKeyValue("currencypk", paymentBill.getLong("currency.id"))
                    .setKeyValue("amount", row.getBigDecimal("e_actamt")) //支付金额
                    .setKeyValue("localamt", row.getBigDecimal("e_localamt")) // 本位币
                    .setKeyValue("payableamt", row.getBigDecimal("e_payableamt"))    //应付金额
                    .setKeyValue("payablelocamt", row.getBigDecimal("e_payablelocamt")) // 应付金额 本位币
                    .setKeyValue("refundamt", row.getBigDecimal("e_refundamt")) //退款金额
                    .setKeyValue("refunddes", row.getString("e_refunddes"))
                    .setKeyValue("targetentity", "cas_paybill")
                    .setKeyValue("targetpk", paymentBill.getPkValue())    //付款单id
                    .setKeyValue("targetentrypk", row.getPkValue())        //付款单分录id
                    .setKeyValue("operate", "chargeback")
                    .setKeyValue("reason", paymentBill.getString("reason"))
                    .setKeyValue("paymentidentify", EmptyUtil.isEmpty(paymentBill.getDynamicObject("paymentidentify")) ? paymentBill.getDynamicObject("paymentidentify") : paymentBill.getDynamicObject("paymentidentify").getLong("id"))
                    .setKeyValue("targetbillno", paymentBill.getString("billno"))
                    .setKeyValue("bizdate", paymentBill.getDate("bizdate"))
                    .setKeyValue("paydate", paymentBill.getDate("paydate"))
                    .setKeyValue("org", null == paymentBill.getDynamicObject("org") ? 0L : paymentBill.getDynamicObject("org").getPkValue())
                    .setKeyValue("openorg", null == paymentBill.getDynamicObject("openorg") ? 0L : paymentBill.getDynamicObject("openorg").getPkValue())
                    .setKeyValue("payeracctbank", null == paymentBill.getDynamicObject("payeracctbank") ? 0L : paymentBill.getDynamicObject("payeracctbank").getPkValue())
                    .setKeyValue("payeracctbankno", null != paymentBill.getDynamicObject("payeracctbank") ? paymentBill.getDynamicObject("payeracctbank").getString("bankaccountnumber") : null)
                    .setKeyValue("payerbank", null == paymentBill.getDynamicObject("payerbank") ? 0L : paymentBill.getDynamicObject("payerbank").getPkValue())
                    .setKeyValue("exchangerate", paymentBill.getBigDecimal("exchangerate"))
                    .setKeyValue("entrustorg", null == paymentBill.getDynamicObject("entrustorg") ? 0L : paymentBill.getDynamicObject("entrustorg").getPkValue())
                    .setKeyValue("settletype", null == paymentBill.getDynamicObject("settletype") ? 0L : paymentBill.getDynamicObject("settletype").getPkValue())
                    .setKeyValue("agreedrate", paymentBill.getBigDecimal("agreedrate"))
                    .setKeyValue("dpcurrency", null == paymentBill.getDynamicObject("dpcurrency") ? 0L : paymentBill.getDynamicObject("dpcurrency").getPkValue())
                    .setKeyValue("dpexchangerate", paymentBill.getBigDecimal("dpexchangerate"))
                    .setKeyValue("isdiffcur", paymentBill.getBoolean("isdiffcur"))
                    .setKeyValue("dpamt", paymentBill.getBigDecimal("dpamt")) //汇款金额
                    .setKeyValue("dplocalamt", paymentBill.getBigDecimal("dplocalamt")) // 汇款 本位币
                    .setKeyValue("lossamt", paymentBill.getBigDecimal("lossamt")) //汇兑损益金额
                    .setKeyValue("fee", paymentBill.getBigDecimal("fee")) //手续费
                    .setKeyValue("feecurrency", null == paymentBill.getDynamicObject("feecurrency") ? 0L : paymentBill.getDynamicObject("feecurrency").getPkValue())
                    .setKeyValue("iscommitbe", paymentBill.getBoolean("iscommitbe"))
                    .setKeyValue("bankreturnmsg", paymentBill.getString("bankreturnmsg"))
                    .setKeyValue("billno", paymentBill.getString("billno"))
                    .setKeyValue("actpayamt", paymentBill.getBigDecimal("actpayamt")) //实付金额
                    .setKeyValue("settletnumber", paymentBill.getString("settletnumber"))
                    .setKeyValue("description", paymentBill.getString("description"))
                    .build();
            // Logs each row as JSON before adding it to the result.
            logger.info("排程撤销反写到单反写参数：map：{}",SerializationUtils.toJsonString(disposeRow));
            disposeData.add(disposeRow);
        }
        return disposeData;
    }
}
