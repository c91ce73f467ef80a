/*
 * Creates a payment-schedule processing bill and links the matching schedule bills to it, all
 * inside one new transaction. createProcessor first runs the subclass's validate, which may add
 * messages to the shared errMsgList. If the result then reports failure, it returns before
 * anything is written. Otherwise createProcessorBill reads the organization and either a
 * schedule-period object or a start/end date map from getScheInfo, assigns the next sequence
 * number, saves the bill, and updatePayScheData marks the bills selected by getPayScheBillFilter
 * as scheduling under it. Any exception marks the transaction for rollback and is rethrown.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.common.enums.ScheStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractPayScheProcessorCreator {

    /**
     * Filled by subclasses inside validate and handed to every result built by createProcessor and
     * validateWithResult, so callers read the validation messages from the result.
     */
    protected List<String> errMsgList = new ArrayList<>();

    public PayScheProcessResult<Long> createProcessor() {
        PayScheProcessResult<Long> result = new PayScheProcessResult<>();
        result.setErrMsgList(this.errMsgList);

        // The processing-bill save and the schedule-bill updates run in this separate transaction,
        // so they commit or roll back together.
        try (TXHandle tx = TX.requiresNew("psd_schedealbill.save")) {
            try {

                this.validate();

                // Checked right after validate, so a failed validation returns before any sequence
                // lookup, bill number or save happens.
                if (!result.isSuccess()) {
                    return result;
                }

                // 5, 创建处理单.
                Long processorId = this.createProcessorBill();

                // 6, 存储子类错误的信息.
                if (result.isSuccess()) {
                    // 作为返回结果.
                    result.setResult(processorId);
                }
            } catch (Exception exception) {
                // Marking rollback before rethrowing undoes the processing bill already saved when
                // updatePayScheData later throws, for example when no schedule bill matches.
                tx.markRollback();
                throw exception;
            }
        }

        return result;
    }

    /**
     * Builds, numbers and saves the processing bill, then links the schedule bills to it, and
     * returns the saved bill's primary key.
     */
    private Long createProcessorBill() {
        Pair<DynamicObject, Object> scheInfo = getScheInfo();
        DynamicObject org = scheInfo.getLeft();
        // The sequence stays 1 when no earlier processing bill exists in the lookup scope.
        int scheSeq = 1;

        DynamicObject payScheProcessBill = BusinessDataServiceHelper.newDynamicObject("psd_schedealbill");

        // Set to false only in the date-map branch; updatePayScheData uses it to choose which
        // "nothing found" message to raise.
        boolean onTimeSche = true;

        // The right side is either a period DynamicObject or a map of dates; if it is neither, no
        // dates or period are set and the sequence stays 1.
        if (scheInfo.getRight() instanceof DynamicObject) {
            DynamicObject currPeriod = (DynamicObject) scheInfo.getRight();

            // 获取排程序号.
            QFilter scheOrgFilter = new QFilter("company", "=", org.getPkValue());
            QFilter schePeriodFilter = new QFilter("scheduleperiod", "=", currPeriod.getPkValue());
            // Loads only the newest bill, ordered by createtime descending with a limit of 1, for
            // this company and period. If its scheduleseq is 3, the new bill gets 4.
            DynamicObject[] lastScheProcessorArr = TmcDataServiceHelper.load("psd_schedealbill", "scheduleseq", new QFilter[]{scheOrgFilter, schePeriodFilter}, "createtime desc", 1);
            if (lastScheProcessorArr.length > 0) {
                DynamicObject lastScheProcessor = lastScheProcessorArr[0];
                scheSeq = lastScheProcessor.getInt("scheduleseq") + 1;
            }

            // 5.1 创建排程处理单.
            payScheProcessBill.set("startdate", currPeriod.getDate("startdate"));
            payScheProcessBill.set("scheduleperiod", currPeriod);
            payScheProcessBill.set("enddate", currPeriod.getDate("enddate"));
        } else if (scheInfo.getRight() instanceof Map) {
            onTimeSche = false;
            // The map must hold startdate and enddate as Date values; they are copied onto the
            // bill as the scheduling range.
            Map<String, Object> right = (HashMap<String, Object>) scheInfo.getRight();
            Date startDate = (Date) right.get("startdate");
            Date endDate = (Date) right.get("enddate");

            // 获取排程序号.
            QFilter scheOrgFilter = new QFilter("company", "=", org.getPkValue());
            // Date-range scheduling numbers its bills by company alone, so the sequence continues
            // across all periods.
            DynamicObject[] lastScheProcessorArr = TmcDataServiceHelper.load("psd_schedealbill", "scheduleseq", new QFilter[]{scheOrgFilter}, "createtime desc", 1);
            if (lastScheProcessorArr.length > 0) {
                DynamicObject lastScheProcessor = lastScheProcessorArr[0];
                scheSeq = lastScheProcessor.getInt("scheduleseq") + 1;
            }

            // 5.1 创建排程处理单.
            payScheProcessBill.set("startdate", startDate);
            payScheProcessBill.set("enddate", endDate);
            // The period is cleared explicitly, so a date-range bill carries only its dates.
            payScheProcessBill.set("scheduleperiod", null);
        }

        payScheProcessBill.set("company", org);
        payScheProcessBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        payScheProcessBill.set("bizdate", DateUtils.getCurrentDate());
        payScheProcessBill.set("creator", RequestContext.get().getUserId());
        payScheProcessBill.set("modifier", RequestContext.get().getUserId());
        payScheProcessBill.set("createtime", DateUtils.getCurrentTime());
        payScheProcessBill.set("modifytime", DateUtils.getCurrentTime());
        payScheProcessBill.set("scheduleseq", scheSeq);
        // The number is generated last, because the code rule receives the fully filled bill
        // together with the organization id.
        payScheProcessBill.set("billno", CodeRuleHelper.generateNumber("psd_schedealbill", payScheProcessBill, org.getPkValue().toString(), null));

        Object[] save = SaveServiceHelper.save(new DynamicObject[]{payScheProcessBill});

        // The object returned by save replaces the local one, and its primary key is read as a
        // Long id.
        payScheProcessBill = (DynamicObject) save[0];
        Long processorId = (Long) payScheProcessBill.getPkValue();

        // 5.2 更新付款排程单信息(关联处理单, 更新排程状态).
        this.updatePayScheData(processorId, onTimeSche);

        return processorId;
    }

    /**
     * @description: 更新付款排程单, 关联排程处理单并更新排程状态
     *
     * @param: processorId 排程处理单id
     * @param: onTimeSche  是否按日期排程
     * @return: void
     */
    private void updatePayScheData(Long processorId, boolean onTimeSche) {
        // Reloaded from storage to read the billno the save produced, which is stamped onto each
        // schedule bill below.
        DynamicObject processorBill = TmcDataServiceHelper.loadSingle(processorId, "psd_schedealbill");

        // Loads only the fields that are read or updated here, using the subclass's filters.
        DynamicObject[] scheBillArr = TmcDataServiceHelper.load("psd_schedulebill",
                String.join(",", "schedulstatus", "scheduleeditnum", "schedealid",
                        "paymenttype", "currency", "summaryid", "entrustpayid"),
                this.getPayScheBillFilter().toArray(new QFilter[]{}));

        List<DynamicObject> scheduleBillList = Arrays.stream(scheBillArr).collect(Collectors.toList());

        // Groups the bills that have an entrustpayid. Any id shared by more than one bill removes
        // all bills with that id from this run. For ids 7, 7 and 9, both bills with 7 drop and the
        // bill with 9 stays.
        Map<Long, List<DynamicObject>> entrustPayIdGroupMap = Arrays.stream(scheBillArr)
                .filter(s -> EmptyUtil.isNoEmpty(s.getLong("entrustpayid")))
                .collect(Collectors.groupingBy(s -> s.getLong("entrustpayid")));
        if (!CollectionUtils.isEmpty(entrustPayIdGroupMap)) {
            entrustPayIdGroupMap.forEach((k,v) -> {
                if (v.size() > 1) {
                    scheduleBillList.removeIf(s -> EmptyUtil.isNoEmpty(s.getLong("entrustpayid"))
                            && k == s.getLong("entrustpayid"));
                }
            });
            // The array is rebuilt only when some bill has an entrustpayid; otherwise the loaded
            // array is used unchanged.
            scheBillArr = scheduleBillList.toArray(new DynamicObject[0]);
        }

        // 4, 为排程的数据分组并更新状态.
        if (scheBillArr.length == 0) {
            // 4.1 勾选开始及结束日期, 未查询到满足条件的排程单, 排程失败.
            String err;
            // The date-range message is used when onTimeSche is false. The period message calls
            // getScheInfo again to read the period name.
            if (!onTimeSche) {
                err = ResManager.loadKDString("排程开始、结束日期内, 未找到符合条件的排程单。", "PayScheProcessorCreator_03", "tmc-psd-business");
            } else {
                // 4.2 排程日期的周期内, 未找到符合条件的排程单, 排程失败.
                err = String.format(ResManager.loadKDString("排程周期“%s”内，未找到符合条件的排程单。", "PayScheProcessorCreator_02", "tmc-psd-business"), ((DynamicObject) getScheInfo().getRight()).getString("name"));
            }

            // Throwing here makes createProcessor roll back, so the processing bill saved just
            // before is discarded.
            throw new KDBizException(err);
        }

        // Each remaining bill gets the scheduling status, the processing bill's number and its id,
        // and all of them are saved in one call.
        for (DynamicObject scheBill : scheBillArr) {
            scheBill.set("schedulstatus", ScheStatusEnum.SCHEDULING.getValue());
            scheBill.set("scheduleeditnum", processorBill.getString("billno"));
            scheBill.set("schedealid", processorId);
        }
        SaveServiceHelper.save(scheBillArr);
    }

    /**
     * @description: 对排程数据进行校验
     *
     * @param: []
     * @return: kd.tmc.psd.business.service.paysche.data.PayScheProcessResult<java.lang.Object>
     */
    public PayScheProcessResult<Object> validateWithResult() {
        // Runs only the subclass validation, with no transaction and no bill creation, and returns
        // a result that carries the shared message list.
        PayScheProcessResult<Object> result = new PayScheProcessResult<>();
        result.setErrMsgList(this.errMsgList);
        this.validate();
        return result;
    }

    /**
     * @description: 对排程数据进行校验
     *
     * @param: []
     * @return: void
     */
    protected abstract void validate();

    /**
     * @description: 获取排程组织及排程周期或排程起止日期
     *
     * @param: []
     * @return: org.apache.commons.lang3.tuple.Pair<kd.bos.dataentity.entity.DynamicObject,java.lang.Object>
     */
    protected abstract Pair<DynamicObject, Object> getScheInfo();

    /**
     * @description: 获取排程单列表过滤条件
     *
     * @param: []
     * @return: java.util.List<kd.bos.orm.query.QFilter>
     */
    protected abstract List<QFilter> getPayScheBillFilter();
}
