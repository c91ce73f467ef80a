/*
 * Checks payment schedule bills before automatic scheduling starts, first bill by bill and then
 * per organization. validate keeps only the bills that pass checkStatusCompanyCur and groups them
 * by company id. For each group it builds a processor creator, whose kind depends on the
 * organization's "ontimesche" parameter, and asks it to validate. A failure in the filter and
 * group step marks every bill and aborts with KDBizException, while a failure inside one
 * organization's group marks only that group's bills.
 */
package kd.tmc.psd.business.validate.payscheprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.service.impl.AbstractPayScheProcessorCreator;
import kd.tmc.psd.business.service.paysche.service.impl.PayScheProcessorCreator;
import kd.tmc.psd.business.service.paysche.service.impl.PayScheProcessorDirectByStartEndDateCreator;
import kd.tmc.psd.business.service.period.PeriodHelper;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.PsdParameterHelper;

public class PayScheBillAutoStartValidator extends AbstractTmcBizOppValidator {
    private static Log logger = LogFactory.getLog(PayScheBillAutoStartValidator.class);
    
    /**
     * The grouping phase must finish before the organization loop; the catch rethrows, so the loop
     * never runs with an unassigned orgIdDObjMap.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Map<Long, List<ExtendedDataEntity>> orgIdDObjMap;
        try {
            List<ExtendedDataEntity> needAutoScheBills = new ArrayList<>(dataEntity.length);
            for (ExtendedDataEntity entity : dataEntity) {
                // Bills that fail the status checks already carry their own messages and are left
                // out of the grouping, so they get no organization-level check.
                if (checkStatusCompanyCur(entity)) {
                    needAutoScheBills.add(entity);
                }
            }
            logger.info("need auto sche bills: ", needAutoScheBills.size(), needAutoScheBills);
            // Every bill here passed the company check; for example, bills A and B of company 100
            // and bill C of company 200 give {100=[A,B], 200=[C]}.
            orgIdDObjMap = needAutoScheBills.stream()
                    .collect(Collectors.groupingBy(v -> v.getDataEntity().getDynamicObject("company").getLong("id")));
        } catch (Throwable e) {
            logger.error("PayScheBillAutoStartValidator filter and group error:", e);
            // Any throwable during filtering or grouping marks all input bills, including those
            // that passed, before it is rethrown.
            for (ExtendedDataEntity extendedDataEntity : dataEntity) {
                addErrorMessage(extendedDataEntity, "error msg: " + e.getMessage());
            }
            throw new KDBizException(e.getMessage());
        }
        
        
        
        for (Map.Entry<Long, List<ExtendedDataEntity>> orgIdDObj : orgIdDObjMap.entrySet()) {
            List<ExtendedDataEntity> scheDObjList = orgIdDObj.getValue();
            try {
                AbstractPayScheProcessorCreator payScheProcessorCreator;
                Long orgId = orgIdDObj.getKey();
                // When true, the group is scheduled by the current schedule period and the bill
                // currencies; when false, it is scheduled directly by start and end date using the
                // bill ids.
                boolean isOnTimeSche = PsdParameterHelper.getAppBoolParameter(orgId, "ontimesche");
                if (isOnTimeSche) {
                    // 按期排程：按当前排程周期及单据币种创建
                    DynamicObject currPeriod = PeriodHelper.getCurrPeriod(orgId);
                    // The thrown exception is caught below the try, and its message is added to
                    // every bill of this organization.
                    if (currPeriod == null) {
                        String msg = ResManager.loadKDString("按期排程,组织的自动排程规则没有可用的排程周期。", 
                                "PayScheBillAutoStartValidator_1", "tmc-psd-business", new Object[0]);
                        throw new KDBizException(msg);
                    }
                    long periodId = currPeriod.getLong("id");
                    // Currencies are deduplicated: bills in currencies 1, 1 and 2 yield one
                    // creator for the period with the currencies 1 and 2.
                    Set<Long> currencyIds = scheDObjList.stream()
                            .map(o -> o.getDataEntity().getDynamicObject("currency").getLong("id"))
                            .collect(Collectors.toSet());
                    payScheProcessorCreator = new PayScheProcessorCreator(orgId, periodId, new ArrayList<>(currencyIds));
                } else {
                    // 按起止时间排程：按单据id创建
                    List<Long> scheBillIds = scheDObjList.stream().map(o -> (Long) o.getBillPkId())
                            .collect(Collectors.toList());
                    payScheProcessorCreator = new PayScheProcessorDirectByStartEndDateCreator(scheBillIds);
                }
                // The creator's result decides for the whole group; on failure, all of its
                // messages are joined with commas and the same text is attached to each bill of
                // the organization.
                PayScheProcessResult<Object> validateResult = payScheProcessorCreator.validateWithResult();
                if (!validateResult.isSuccess()) {
                    for (ExtendedDataEntity extendedDataEntity : scheDObjList) {
                        addErrorMessage(extendedDataEntity, String.join(",", validateResult.getErrMsgList()));
                    }
                }
            } catch (Exception e) {
                // Exceptions are caught per organization, so the loop goes on with the next
                // company.
                logger.error("payScheBill auto start valid error", e);
                for (ExtendedDataEntity extendedDataEntity : scheDObjList) {
                    addErrorMessage(extendedDataEntity, "error:" + e.getMessage());
                }
            }
        }

    }

    /**
     * 校验数据的排程状态是否是未排程、单据状态是否是已审核；组织、币种是否为空
     * @param entity
     */
    private boolean checkStatusCompanyCur(ExtendedDataEntity entity) {
        // All four checks run without stopping at the first failure, so one bill can collect up to
        // four messages. It returns true only when the schedule status is NOSCHEDULE, the bill
        // status is AUDIT, and both company and currency are non-empty.
        boolean isOk = true;
        if (!ScheStatusEnum.NOSCHEDULE.getValue().equals(entity.getValue("schedulstatus"))) {
            isOk = false;
            addErrorMessage(entity, ResManager.loadKDString("排程状态不是未排程", 
                    "PayScheBillAutoScheService_14", "tmc-psd-business", new Object[0]));
        }
        if (!BillStatusEnum.AUDIT.getValue().equals(entity.getValue("billstatus"))) {
            isOk = false;
            addErrorMessage(entity, ResManager.loadKDString("单据状态不是已审核", 
                    "PayScheBillAutoScheService_15", "tmc-psd-business", new Object[0]));
        }
        if (EmptyUtil.isEmpty(entity.getValue("company"))) {
            isOk = false;
            addErrorMessage(entity, ResManager.loadKDString("组织不能为空", 
                    "PayScheBillAutoScheService_16", "tmc-psd-business", new Object[0]));
        }
        if (EmptyUtil.isEmpty(entity.getValue("currency"))) {
            isOk = false;
            addErrorMessage(entity, ResManager.loadKDString("币种不能为空", 
                    "PayScheBillAutoScheService_17", "tmc-psd-business", new Object[0]));
        }
        return isOk;
    }
}
