/*
 * Checks that each schedule bill may be thawed: a set freeze status must equal the manual-frozen
 * value, while a null or blank status passes. After all bills are checked, one log entry for the
 * thaw action records every bill number passed in, including those rejected.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleLog;
import kd.tmc.psd.common.enums.FreezeStatusEnum;

/**
 * 付款排程单-解冻-校验付款排程单状态
 */
public class ScheduleBillThawValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Names only the two fields that validate reads from each bill.
        List<String> selectors = new ArrayList<>(2);
        selectors.add("freezestatus");
        selectors.add("billno");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        List<String> billNos = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject scheduleBill = dataEntity.getDataEntity();
            billNos.add(scheduleBill.getString("billno"));
            //验证冻结状态
            String freezeStatus = scheduleBill.getString("freezestatus");
            // Any non-empty value other than manual-frozen fails, so only manual freezes can be
            // thawed through this check.
            if (null != freezeStatus && !freezeStatus.trim().equals("")
                    && !FreezeStatusEnum.ManualFrozen.getValue().equals(freezeStatus)) {
                //非"手工冻结"状态的排程单不能解冻
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("仅支持手工冻结的付款排程单解冻。",
                                "ScheduleBillThawValidator_1", "tmc-psd-business"));
            }
        }
        // Logged once after the loop for every bill, regardless of errors.
        PayScheduleLog.getInstance().logPaySchedule(billNos,
                ResManager.loadKDString("解冻", "ScheduleBillThawValidator_2",
                        "tmc-psd-business"));
    }
}
