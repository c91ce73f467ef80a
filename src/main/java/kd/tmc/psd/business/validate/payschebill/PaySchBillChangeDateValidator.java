/*
 * Gate for starting a date change on selected schedule bills. The rules are checked in a fixed
 * order: single company, unscheduled or scheduled status, not merged, unfrozen. The first rule
 * that fails throws a PsdException and aborts the whole selection, rather than adding a message
 * per bill. Only when all rules pass are the bill numbers logged with the change-date action
 * label.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleLog;
import kd.tmc.psd.common.enums.FreezeStatusEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.errorcode.PayScheBillErrorCode;
import kd.tmc.psd.common.exception.PsdException;

/**
 * “发起改期”校验：<br />
 *   1.重写getSelector，指定需要获取的字段
 *   2.只能选择同一组织，只有状态为未排程或已排程且未冻结才能发起改期，已合并不能改期。
 */
public class PaySchBillChangeDateValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Builds its own list, so only these five fields are selected and nothing from the parent
        // is included.
        List<String> selector = new ArrayList<>(5);
        selector.add("schedulstatus");
        selector.add("company");
        selector.add("batchnum");// 合并排程标记
        selector.add("freezestatus");// 排程单冻结状态
        selector.add("billno");// 排程单号
        return selector;
    }

    @Override
    public ValidateResult getValidateResult() {
        return super.getValidateResult();
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // A new error-code holder is made on each call and supplies the message for whichever
        // check fails.
        PayScheBillErrorCode payScheBillErrorCode = new PayScheBillErrorCode();
        // 改期功能只允许选择同一个组织
        long size = Arrays.stream(extendedDataEntities)
            .map(e -> e.getDataEntity().getDynamicObject("company").get("id")).distinct().count();
        // Counts distinct company ids: two bills from company A and one from B give 2, which
        // throws; a selection from one company gives 1.
        if (size > 1) {
            throw new PsdException(payScheBillErrorCode.CHANGE_DATE_NOT_EQUALS_ORG());
        }

        // 改期排程单必须为状态 未排程 与 已排程
        if (Arrays.stream(extendedDataEntities)
            .filter(e -> !ScheStatusEnum.NOSCHEDULE.getValue().equals(e.getDataEntity().get("schedulstatus"))
                && !ScheStatusEnum.YETSCHEDULE.getValue().equals(e.getDataEntity().get("schedulstatus")))
            .findFirst().isPresent()) {
            // Thrown if any bill is neither unscheduled nor scheduled; which bill failed is not
            // reported.
            throw new PsdException(payScheBillErrorCode.CHANGE_DATE_STATUES());
        }

        // 改期排程单 没有一张是已合并的 (合并排程标识:batchnum)
        if (Arrays.stream(extendedDataEntities)
            .filter(e -> StringUtils.isNotEmpty(e.getDataEntity().getString("batchnum"))).findFirst().isPresent()) {
            // Merge is detected by a non-empty batchnum on any selected bill.
            throw new PsdException(payScheBillErrorCode.CHANGE_DATE_BATCHNUM());
        }
        //冻结状态
        boolean checkFreeze = Arrays.stream(extendedDataEntities).filter(e -> !FreezeStatusEnum.UnFrozen.getValue().equals(e.getDataEntity().getString("freezestatus"))).findFirst().isPresent();
        if (checkFreeze) {
            // Any freeze status other than the unfrozen value counts as frozen, including a
            // missing value.
            throw new PsdException(payScheBillErrorCode.FREEZE_STATUS_CHANGEDATE());
        }

        // This is reached only when no check threw; the whole selection is logged as one call with
        // its bill numbers.
        List<String> billNos = Arrays.stream(extendedDataEntities).map(e -> e.getDataEntity().getString("billno")).collect(Collectors.toList());
        PayScheduleLog.getInstance().logPaySchedule(billNos, ResManager.loadKDString("改期", "PaySchBillChangeDateValidator_01", "tmc-psd-business", new Object[0]));
    }
}
