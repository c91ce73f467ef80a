/*
 * Sends scheduled bills to payment and records what the cash service returns. process gives each
 * bill a batch payment id and marks it as paying and waiting for a reply. It then uses a
 * conditional SQL update to require that every bill was still scheduled before saving.
 * afterProcess converts the bills to payment info beans and sends them as JSON to the cash
 * service's pushPayBill call. It then applies each returned result: successes get pay bill
 * entries, bill numbers and reduced wait-to-pay amounts; rollbacks return bills to scheduled;
 * errors get an error status. setPayErrMsg gathers error messages in errorInfoList, and
 * onReturnOperation hands them to the operation result.
 */
package kd.tmc.psd.business.opservice.payschebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleHelper;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.PaySchePayInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayScheRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.RpcStatus;
import kd.tmc.psd.common.enums.PayScheRespEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;
import kd.tmc.psd.common.untils.StringUtils;

public class PayScheBillPayService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(PayScheBillPayService.class);
    /**
     * Holds one error entry for each non-null message passed to setPayErrMsg. It is instance state
     * and is not cleared anywhere in this class, so entries accumulate for the life of the service
     * object.
     */
    private List<OperateErrorInfo> errorInfoList = new ArrayList<>();

    @Override
    public List<String> getSelector() {
        // Extends the parent's selector with the fields this service reads or writes, including
        // the payment reply fields, the entry subfields and the draft info entry subfields.
        List<String> selector = super.getSelector();
        selector.add("schedulstatus");
        selector.add("scheduleeditnum");
        selector.add("expectdate");
        selector.add("expectpaydate");
        selector.add("currency");
        selector.add("fundflowitem");
        selector.add("amount");
        selector.add("settletype");
        selector.add("acctbank");
        selector.add("paymentchannel");
        selector.add("draftamt");
        selector.add("draftpaymethod");
        selector.add("draftsettletype");
        selector.add("draftno");
        selector.add("applyamt");
        selector.add("balanceamt");
        selector.add("schedulstatus");
        selector.add("payid");
        selector.add("payentryid");
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        selector.add("sourcebillentryid");
        selector.add("acctbanktype");
        selector.add("scheduletotalamt");
        selector.add("paymentno");
        selector.add("draftpaystatus");
        selector.add("paybillstatus");
        selector.add("nopayamt");
        selector.add("batchnum");
        selector.add("entrys");
        selector.add("e_payid");
        selector.add("e_payentryid");
        selector.add("e_billtype");
        selector.add("paycurrency");
        selector.add("draftpaychannel");
        selector.add("exchangerate");
        selector.add("waitpayamt");
        selector.add("exratetable");
        selector.add("transferpost");
        selector.add("iscasexitbill");
        selector.add("payrespstatus");
        selector.add("paytime");
        selector.add("payerrmsg");
        selector.add("payerrmsg_TAG");
        selector.add("batchpayid");
        selector.add("fixcnt");
        selector.add("isbilldibs");
        selector.add("dibsbalance");
        // 付款类型字段
        selector.add("paymenttype");
        // 汇票信息
        selector.add("draftpayno");
        selector.add("draftpaystatus");
        selector.add("sourcebillnumber");
        selector.add("billno");
        selector.add("entrys.e_payentryid");
        selector.add("draftpayacct");
        selector.add("draftinfoentry");
        selector.add("lcarrivalno");
        // 业务类型、机构信息
        selector.add("businesstype");
        selector.add("institutioncode");
        selector.add("institutionname");
        selector.add(String.format("%s.%s", "draftinfoentry", "de_transferamt"));
        selector.add(String.format("%s.%s", "draftinfoentry", "de_draftinfo"));
        selector.add(String.format("%s.%s", "draftinfoentry", "de_draftlogid"));
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Bills with no batch number are paid one by one, and each gets its own serial below.
        // Bills sharing a batch number share one serial. For example, A and B in batch X and C
        // with none give A and B one batchpayid and C another.
        List<DynamicObject> singlePayList = Arrays.stream(dataEntities)
            .filter(o -> StringUtils.isEmpty(o.getString("batchnum"))).collect(Collectors.toList());
        Map<String, List<DynamicObject>> batchMap = Arrays.stream(dataEntities)
            .filter(o -> !StringUtils.isEmpty(o.getString("batchnum")))
            .collect(Collectors.groupingBy(o -> o.getString("batchnum")));
        for (DynamicObject data : singlePayList) {
            data.set("batchpayid", BeServiceHelper.generateSerialNumber());
        }
        for (List<DynamicObject> values : batchMap.values()) {
            String batchPayId = BeServiceHelper.generateSerialNumber();
            for (DynamicObject data : values) {
                data.set("batchpayid", batchPayId);
            }
        }
        List<Long> ids = new ArrayList<>(dataEntities.length);
        // Every bill, single or batched, starts a fresh payment attempt: paying, cash-exit flag
        // "0", fix count zero, waiting for a reply, and the current time.
        for (DynamicObject data : dataEntities) {
            data.set("schedulstatus", ScheStatusEnum.PAYING.getValue());
            data.set("iscasexitbill", "0");
            data.set("fixcnt", 0);
            data.set("payrespstatus", PayScheRespEnum.WAIT_RESP.getValue());
            data.set("paytime", new Date());
            ids.add((Long) data.getPkValue());
        }
        logger.info("付款服务通过校验的数据：{}", LoggerPrintHelper.printCollectionLogger(ids));
        // Guard against concurrent changes: only rows still at yetschedule move to paying. The
        // single empty parameter set yields one update count to compare with the number of ids.
        int[] result = DB.executeBatch(DBRouteConst.TMC, "update "
            + "t_psd_schedulebill set fschedulstatus = 'paying' where fid in ("
            + TmcBusinessBaseHelper.idListToString(ids) + ") and fschedulstatus = 'yetschedule'", Collections.singletonList(new Object[0]));
        // A bill not at yetschedule makes the count fall short, and the whole batch fails before
        // the entity changes, batchpayid included, are saved.
        if (result.length < 1 || result[0] != ids.size()) {
            throw new KDBizException(ResManager.loadKDString("排程单付款失败, 排程单状态不全为已排程",
                "PayScheBillFixEntryValidator_2", "tmc-psd-business", new Object[0]));
        }
        SaveServiceHelper.update(dataEntities);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        try {
            // 按主键索引的排程单
            Map<Object, DynamicObject> payScheIndexMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));
            List<PaySchePayInfo> infos = Arrays.stream(dataEntities).map(PayScheHelper::beanFromDynamicObject).collect(Collectors.toList());
            String infoStr = JSON.toJSONString(infos);
            logger.info("排程单付款发送报文：" + infoStr);
            // 调用现金付款服务
            String invokeResult = (String) DispatchServiceHelper.invokeBizService("fi", "cas", "payScheService",
                "pushPayBill", infoStr);
            // The reply is a list of results. Each result carries its own status and either a
            // success list or a list of failed bill ids.
            List<PayRpcResult> rpcResultList = JSON.parseArray(invokeResult, PayRpcResult.class);
            logger.info("排程单付款返回报文：" + invokeResult);
            // 付款单编号与信用证到单编号的映射
            Map<String, String> payBillArrivalNos = new HashMap<>(16);
            for (PayRpcResult rpcResult : rpcResultList) {
                // Reset for each result, so the entry deletion at the end of the loop sees only
                // entry ids matched by this result.
                Set<Long> delEntryIdSet = new HashSet<>();
                if (RpcStatus.SUCCESS == rpcResult.getStatus()) {
                    logger.info("付款微服务成功");
                    Set<Long> successPayScheIdSet = new HashSet<>(8);
                    for (PayScheRpcResult result : rpcResult.getSuccessList()) {
                        successPayScheIdSet.add(result.getPayScheId());
                        DynamicObject paySche = payScheIndexMap.get(result.getPayScheId());
                        if (paySche == null) {
                            continue;
                        }
                        // A succeeded bill loses its waiting status and any earlier error message.
                        // Passing null adds no error entry.
                        paySche.set("payrespstatus", null);
                        setPayErrMsg(paySche, null);
                        DynamicObjectCollection entryList = paySche.getDynamicObjectCollection("entrys");
                        Long resultPayEntryId = result.getPayBillEntryId();
                        // Existing entries that already point at the returned pay bill entry are
                        // collected for deletion by deletePayingPayBillEntry below.
                        for (DynamicObject entry : entryList) {
                            Long payEntryId = entry.getLong("e_payentryid");
                            if (payEntryId != null && resultPayEntryId != null && payEntryId.equals(resultPayEntryId)) {
                                delEntryIdSet.add(payEntryId);
                            }
                        }
                        // 判断排程单是否还有待支付金额，如果待支付金额为0，则移除付款分录并且新增付款单- 当前分录
                        BigDecimal balance = paySche.getBigDecimal("balanceamt");
                        // The removal runs before the new pay bill entry is added, so the entry
                        // created for this result is never removed by it.
                        if (BigDecimal.ZERO.compareTo(balance) == 0) {
                            // 待支付金额为0，移除数据以排程单号为标识的付款分录（末次支付）
                            entryList.removeIf(o -> ("schebill".equals(o.get("e_billtype"))));
                        }
                        // 新增付款分录，为付款单ID和付款单分录ID赋值
                        DynamicObject newEntry = entryList.addNew();
                        newEntry.set("e_payid", result.getPayBillId());
                        newEntry.set("e_payentryid", result.getPayBillEntryId());
                        newEntry.set("e_billtype", "paybill");
                        // Looks up the pay bill to fill in its number and status and to collect
                        // letter-of-credit arrival numbers.
                        updatePayScheduleInfo(paySche, result, payBillArrivalNos);
                    }

                    // Amounts come from the request beans, not from the reply. A bill is reduced
                    // only when its scheId is in this result's success set.
                    for (PaySchePayInfo payInfo : infos) {
                        for (Long scheId : successPayScheIdSet) {
                            if (scheId.equals(payInfo.getScheId())) {
                                DynamicObject paySche = payScheIndexMap.get(scheId);
                                BigDecimal scheAmt = payInfo.getScheAmt();
                                BigDecimal billAmt = payInfo.getDraftBillAmt();
                                BigDecimal waitPayAmt = paySche.getBigDecimal("waitpayamt");
                                // A zero waitpayamt is taken as nothing deducted yet, so applyamt
                                // is the starting point. For example, applyamt 1000, scheAmt 600
                                // and draft amount 100 give waitpayamt 300. A later pass from 300
                                // with scheAmt 300 and no draft amount reaches 0.
                                if (BigDecimal.ZERO.compareTo(waitPayAmt) == 0) {
                                    waitPayAmt = paySche.getBigDecimal("applyamt");
                                }
                                waitPayAmt = waitPayAmt.subtract(scheAmt.add(billAmt));
                                paySche.set("waitpayamt", waitPayAmt);
                            }
                        }
                    }
                } else if (RpcStatus.ROLLBACK == rpcResult.getStatus()) {
                    logger.info("付款微服务回滚");
                    for (Long errPayScheId : rpcResult.getErrPayScheIdList()) {
                        DynamicObject paySche = payScheIndexMap.get(errPayScheId);
                        if (paySche == null) {
                            continue;
                        }
                        // A rollback returns the bill to scheduled, which the conditional update
                        // in process accepts again on a later payment. The reply's message is
                        // recorded.
                        paySche.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
                        paySche.set("payrespstatus", null);
                        setPayErrMsg(paySche, rpcResult.getErrMsg());
                    }
                } else if (RpcStatus.ERROR == rpcResult.getStatus()) {
                    logger.info("付款微服务失败");
                    for (Long errPayScheId : rpcResult.getErrPayScheIdList()) {
                        DynamicObject paySche = payScheIndexMap.get(errPayScheId);
                        if (paySche == null) {
                            continue;
                        }
                        // Unlike a rollback, an error leaves the bill at paying and marks the push
                        // as failed, recording the message.
                        paySche.set("payrespstatus", PayScheRespEnum.PUSH_ERR.getValue());
                        setPayErrMsg(paySche, rpcResult.getErrMsg());
                    }
                }
                // 针对中间态的付款单分录进行删除
                PayScheduleHelper.getInstance().deletePaySchePayBillEntry(dataEntities, rpcResult);
                // 根据上述收集到的信息，对排程付款中的流水分录进行处理
                PayScheduleHelper.getInstance().deletePayingPayBillEntry(dataEntities, delEntryIdSet);
            }
            // 更新到账单操作类型
            PayScheHelper.updateLcOperateType(payBillArrivalNos, "");
            // Saves once, after every result has been applied and the letter-of-credit operation
            // type has been updated from the numbers gathered across all successes.
            SaveServiceHelper.save(dataEntities);
        } catch (Exception e) {
            // Any failure in the call, the parsing or the updates marks every bill of the batch as
            // an unknown error and records the full stack trace as the message. It saves that
            // state and rethrows the exception.
            logger.error(e);
            String exceptionInfo = ExceptionUtils.getExceptionStackTraceMessage(e);
            for (DynamicObject data : dataEntities) {
                data.set("payrespstatus", PayScheRespEnum.UNKNOWN_ERR.getValue());
                setPayErrMsg(data, exceptionInfo);
            }
            SaveServiceHelper.save(dataEntities);
            throw e;
        }
    }

    /**
     * 获取付款单信息，更新排程单
     *
     * @param paySchedule
     * @param result
     * @param payBillArrivalNos
     */
    private void updatePayScheduleInfo(DynamicObject paySchedule, PayScheRpcResult result, Map<String, String> payBillArrivalNos) {
        String settleType = "";
        // The pay bill number goes to the draft fields only for these settlement types:
        // promissory, check, bank, business and credit. Any other type, or an empty one, uses the
        // payment fields.
        String[] settlementTypes = {SettleMentTypeEnum.PROMISSORY.getValue(), SettleMentTypeEnum.CHECK.getValue(),
            SettleMentTypeEnum.BANK.getValue(), SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.CREDIT.getValue()};
        List<String> settlementTypeList = Arrays.asList(settlementTypes);
        // Reads the settlement type through the pay bill's settletype reference. settletnumber is
        // read for the credit case below.
        DynamicObject payBill =
            QueryServiceHelper.queryOne("cas_paybill", "id, settletype, settletnumber, settletype.settlementtype as settlementtype,billno,billstatus",
                new QFilter[] {new QFilter("id", "=", result.getPayBillId())});
        if (EmptyUtil.isNoEmpty(payBill)) {
            settleType = payBill.getString("settlementtype");
        }
        // 账单编号 -排程单汇票编号
        if (StringUtils.isNotEmpty(settleType) && settlementTypeList.contains(settleType)) {
            paySchedule.set("draftpayno", payBill.getString("billno"));
            paySchedule.set("draftpaystatus", payBill.getString("billstatus"));
        } else {
            paySchedule.set("paymentno", payBill.getString("billno"));
            paySchedule.set("paybillstatus", payBill.getString("billstatus"));
        }
        // 如果是信用证
        if (kd.tmc.psd.common.helper.PayScheHelper.isCreditSettlement(settleType)) {
            String arrivalNo = payBill.getString("settletnumber");
            if (StringUtils.isNotEmpty(arrivalNo)) {
                payBillArrivalNos.put(payBill.getString("billno"), arrivalNo);
            }
        }
    }

    /**
     * 设置付款错误提示信息
     *
     * @param data
     * @param msg
     */
    private void setPayErrMsg(DynamicObject data, String msg) {
        // The short field holds at most 255 characters via maxString, while payerrmsg_TAG keeps
        // the full text. A null message clears both.
        data.set("payerrmsg", msg != null ? StringUtils.maxString(msg, 255) : null);
        data.set("payerrmsg_TAG", msg);
        if (msg != null) {
            // Each non-null message adds one error naming the bill number, so a bill given
            // messages in several results is listed more than once.
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error,
                data.getPkValue(), data.getDynamicObjectType().getName());
            operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s:付款失败, 详情请查看单据付款异常信息字段",
                "PayScheBillPayService_3", "tmc-psd-business", new Object[0]), data.get("billno")));
            errorInfoList.add(operateErrorInfo);
        }
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        // Appends every collected error to the operation result after the parent has handled it.
        for (OperateErrorInfo operateErrorInfo : errorInfoList) {
            e.addErrorInfo(operateErrorInfo);
        }
    }

}
