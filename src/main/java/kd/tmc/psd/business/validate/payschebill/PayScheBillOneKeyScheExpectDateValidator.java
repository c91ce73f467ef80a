/*
 * Checks the payment date of schedule bills before one-click scheduling. Bill fields are reloaded
 * from psd_schedulebill by primary key instead of being read from the passed entities, and each
 * entity is paired with its reloaded row. Bills that are not unscheduled, or that lack an account
 * bank, settlement type or payment channel, are skipped here without an error. The remaining bills
 * must have a date that is set and not earlier than the current date.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 一键排程时期望日期的校验器
 */
public class PayScheBillOneKeyScheExpectDateValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // 设置需要获取的字段，校验器引入的依赖字段尽量少，以提升性能
        List<String> selector = new ArrayList<>();
        selector.add("schedulstatus");
        selector.add("acctbank");
        selector.add("settletype");
        selector.add("paymentchannel");
        selector.add("expectdate");
        selector.add("freezestatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Entities with no matching row in the query result are absent from the map and are not
        // checked at all; iteration follows HashMap order, not array order.
        Map<ExtendedDataEntity, DynamicObject> map = convertMap(extendedDataEntities);
        for (Map.Entry<ExtendedDataEntity, DynamicObject> entry :map.entrySet()) {
            // A true result means a precondition failed, so the bill is skipped rather than
            // reported.
            if (checkPreConditions(entry.getValue())) {
                continue;
            }
            ExtendedDataEntity extendedDataEntity = entry.getKey();
            DynamicObject payScheBill = entry.getValue();
            if (Objects.isNull(payScheBill.get("expectdate"))) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("付款排程单的排程付款日期不能为空。", "PayScheBillPreOneKeyScheValidator_5",
                                "tmc-psd-business", new Object[0]));
            } else if (payScheBill.getDate("expectdate").compareTo(DateUtils.getCurrentDate()) < 0) {
                // Only reached when expectdate is set; dates earlier than
                // DateUtils.getCurrentDate() are rejected.
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("付款排程单的付款日期不能早于当前日期。", "PayScheBillPreOneKeyScheValidator_6",
                                "tmc-psd-business", new Object[0]));
            }
        }
    }

    /**
     * 校验不满足前置条件
     */
    private boolean checkPreConditions(DynamicObject payScheBill) {
        // Every condition is evaluated even after one fails; any single failure makes the result
        // true.
        boolean hasError = false;
        if (!Objects.equals(payScheBill.get("schedulstatus"), ScheStatusEnum.NOSCHEDULE.getValue())) {
            hasError = true;
        }
        if (Objects.isNull(payScheBill.get("acctbank"))) {
            hasError = true;
        }
        if (Objects.isNull(payScheBill.get("settletype"))) {
            hasError = true;
        }
        if (Objects.isNull(payScheBill.get("paymentchannel"))) {
            hasError = true;
        }
        return hasError;
    }

    /**
     * 转换为map
     */
    private Map<ExtendedDataEntity, DynamicObject> convertMap(ExtendedDataEntity[] extendedDataEntities) {
        Object[] pkIds = Arrays.stream(extendedDataEntities)
            .map(e -> e.getDataEntity().getPkValue())
            .toArray();
        // One query covers all ids instead of one query per bill.
        DynamicObjectCollection scheBills = QueryServiceHelper.query("psd_schedulebill",
            "id,expectdate,schedulstatus,acctbank,settletype,paymentchannel,freezestatus",
            new QFilter[]{new QFilter("id", "in", pkIds)});
        Map<ExtendedDataEntity, DynamicObject> map = new HashMap<>();
        for (DynamicObject scheBill : scheBills) {
            // Each row is compared with every entity, so the work grows with rows times entities.
            // A match needs Objects.equals to hold, so both ids must be of the same boxed type and
            // value.
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                if (Objects.equals(scheBill.get("id"), extendedDataEntity.getBillPkId())) {
                    map.put(extendedDataEntity, scheBill);
                }
            }
        }
        return map;
    }
}
