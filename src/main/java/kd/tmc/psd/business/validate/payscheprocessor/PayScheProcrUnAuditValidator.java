/*
 * Guards the unaudit of payment schedule processing bills, checking each row against data loaded
 * once for the whole batch. validate collects each row's company and processorid, then loads three
 * sets: other non-audited processing bills with a schedule period in those companies, the
 * processing bills themselves, and the payment schedule bills whose schedealid points at them. A
 * row is refused when its company has such a pending processing bill, else when its schedule
 * period has ended. Otherwise it gets one error for each linked schedule bill in PAYING or YETPAY
 * status.
 */
package kd.tmc.psd.business.validate.payscheprocessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.ScheStatusEnum;

public class PayScheProcrUnAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("scheduleperiod");
        selector.add("company");
        selector.add("processorid");
        return selector;
    }
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Both lists are sized to the batch and filled in row order; repeated companies or ids
        // only repeat values in the "in" and "not in" filters.
        List<Object> orgIds = new ArrayList<Object>(dataEntity.length);
        List<Object> payScheProcIds = new ArrayList<Object>(dataEntity.length);
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject payScheProc = data.getDataEntity();
            orgIds.add(payScheProc.getDynamicObject("company").getPkValue());
            payScheProcIds.add(payScheProc.get("processorid"));
        }
        // 处理单数据
        DynamicObject[] otherPayScheProcs = TmcDataServiceHelper.load("psd_schedealbill", "company", 
                new QFilter[]{new QFilter("company", "in", orgIds),
                        new QFilter("id", "not in", payScheProcIds),
                        new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()),
                        (new QFilter("scheduleperiod", "is not null", null)).and(
                                new QFilter("scheduleperiod", "!=", 0))
                        });
        // key-组织,value-组织下,存在的未审核的排程处理单
        Map<Object, List<DynamicObject>> billMap = new HashMap<Object, List<DynamicObject>>(orgIds.size());
        // The load above excludes the rows' own processing bills by id, keeps non-audited ones
        // whose scheduleperiod is neither null nor 0, and fetches only company. This loop gives
        // each org id its own list, which is empty when no such bill exists.
        for (Object orgId : orgIds) {
             List<DynamicObject> objs = Arrays.stream(otherPayScheProcs)
                    .filter(v -> v.getDynamicObject("company").getPkValue().equals(orgId))
                    .collect(Collectors.toList());
             billMap.put(orgId, objs);
        }
        // 排程处理单
        DynamicObject[] payScheProcs = TmcDataServiceHelper.load(payScheProcIds.toArray(), 
                EntityMetadataCache.getDataEntityType("psd_schedealbill"));
        // id - payScheProcs
        HashMap<Long, DynamicObject> payScheProcIndex = Arrays.stream(payScheProcs)
            .collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
        // 处理关联到这些排程处理单的 付款排程单数据
        DynamicObject[] allPayScheBills = TmcDataServiceHelper.load("psd_schedulebill",
                "id,number,billno,schedulstatus,nextscheduleid,schedealid",
                new QFilter[]{new QFilter("schedealid","in", payScheProcIds)});
        // key-排程处理单id，value-关联到这个排程处理单的付款排程单
        Map<Long, List<DynamicObject>> groupBySchedealId = Arrays.stream(allPayScheBills)
                .collect(Collectors.groupingBy(v -> v.getLong("schedealid")));
        // Lookups in payScheProcIndex and groupBySchedealId replace per-row queries; the index
        // keeps the first bill when two share an id.
        for (ExtendedDataEntity data : dataEntity) {
            // A processorid that matches no loaded processing bill is passed over silently, with
            // no message.
            DynamicObject payScheProc = payScheProcIndex.getOrDefault(data.getDataEntity().getLong("processorid"), null);
            if (null == payScheProc) {
               continue; 
            }
            // 当前组织下，还存在的未审核的排程处理单
            DynamicObject company = payScheProc.getDynamicObject("company");
            // The key is the company of the loaded processing bill; a null list counts as no
            // pending bill.
            List<DynamicObject> existUnAuditBills = billMap.get(company.getPkValue());
            // For example, a processing bill with a period in company 100, where company 100 has
            // another non-audited processing bill with a period, gets the pending-bill error and
            // none of the later checks.
            if (payScheProc.get("scheduleperiod") != null && 
                    null != existUnAuditBills
                    && existUnAuditBills.size() > 0) {
                addErrorMessage(data, ResManager.loadKDString("该组织下存在未审核的付款排程处理单，无法进行反审核。",
                        "PayScheProcrUnAuditValidator_0", "tmc-psd-business", new Object[0]));
            } else {
                // 当前时间不在排程周期内
                DynamicObject schePeriod = payScheProc.getDynamicObject("scheduleperiod");
                // A processing bill without a schedule period skips the date check and moves on to
                // its linked schedule bills.
                if (EmptyUtil.isNoEmpty(schePeriod)) {
                    Date endDate = schePeriod.getDate("enddate");
                    // A result below zero means the normalized end date is before the current
                    // date; the row gets one error and continue skips the linked bill check, while
                    // an end date of today still passes.
                    if (DateUtils.getDataFormat(endDate, true).compareTo(DateUtils.getCurrentDate()) < 0) {
                        // 当前时间已经超过了周期结束日期，不允许反审核
                        addErrorMessage(data,
                                ResManager.loadKDString("当前时间不在排程处理单排程周期内。不允许反审核。",
                                        "PayScheProcrUnAuditValidator_1", "tmc-psd-business", new Object[0]));
                        continue;
                    }
                }
                // 校验关联的排程单状态，PAYING、YETPAY 状态的排程单不允许反审核
                List<DynamicObject> payScheBills = groupBySchedealId.get(payScheProc.getLong("id"));
                // groupingBy creates no entry for a processing bill with no linked schedule bills,
                // hence the null.
                if (payScheBills == null) {
                    continue;
                }
                for (DynamicObject payScheBill : payScheBills) {
                    String scheStatus = payScheBill.getString("schedulstatus");
                    // Only PAYING and YETPAY block here, and each such bill adds a separate
                    // message with its billno and status name.
                    if (scheStatus.equals(ScheStatusEnum.PAYING.getValue())
                            || scheStatus.equals(ScheStatusEnum.YETPAY.getValue())) {
                        addErrorMessage(data, String.format(ResManager.loadKDString("付款排程单“%1$s”状态为“%2$s”，不允许反审核。", 
                                "PayScheProcrUnAuditValidator_2", "tmc-psd-business", new Object[0]), 
                                payScheBill.getString("billno"), ScheStatusEnum.getName(scheStatus)));
                    }
                }
                
            }
        }
    }

}
