/*
 * Checks that each schedule bill may be frozen. A set freeze status must equal the unfrozen value,
 * and the schedule status must be either not scheduled or already scheduled. Errors are added per
 * bill. After the loop, one log entry for the freeze action records every bill number passed in,
 * including those that failed.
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
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 付款排程单-冻结-校验付款排程单状态
 */
public class ScheduleBillFreezeValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Names the four fields that validate reads from each bill.
        List<String> selector = new ArrayList<>(4);
        selector.add("freezestatus");
        selector.add("schedulstatus");
        selector.add("batchnum");
        selector.add("billno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntityArr) throws KDBizException {
        List<String> billNos = new ArrayList<>(dataEntityArr.length);
        for (ExtendedDataEntity dataEntity : dataEntityArr) {
            DynamicObject scheduleBill = dataEntity.getDataEntity();
            billNos.add(scheduleBill.getString("billno"));
            //验证冻结状态
            String freezeStatus = scheduleBill.getString("freezestatus");
            // A null or blank freeze status counts as freezable; only a non-empty value other than
            // unfrozen fails.
            if (null != freezeStatus && !freezeStatus.trim().equals("")
                    && !FreezeStatusEnum.UnFrozen.getValue().equals(freezeStatus)) {
                //非“未冻结”的排程单不能冻结
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("付款排程单需为未冻结状态方可冻结。",
                                "ScheduleBillFreezeValidator_1", "tmc-psd-business"));
                // Skips the schedule-status check, so a bill gets at most one error.
                continue;
            }
            //验证排程状态
            String scheduleStatus = scheduleBill.getString("schedulstatus");
            // A null status fails here, because neither enum value equals null.
            if (!ScheStatusEnum.NOSCHEDULE.getValue().equals(scheduleStatus)
                    && !ScheStatusEnum.YETSCHEDULE.getValue().equals(scheduleStatus)) {
                //排程状态非 “未排程”/“已排程” 的不能冻结
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("付款排程单必须是未排程或已排程状态，才能进行冻结。",
                                "ScheduleBillFreezeValidator_2", "tmc-psd-business"));
            }
        }
        // Runs once after the loop, so each bill number is logged whatever its outcome.
        PayScheduleLog.getInstance().logPaySchedule(billNos,
                ResManager.loadKDString("冻结", "ScheduleBillFreezeValidator_3",
                        "tmc-psd-business"));
    }
}
