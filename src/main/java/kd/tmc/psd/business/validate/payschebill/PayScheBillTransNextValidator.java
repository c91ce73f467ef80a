/*
 * Checks pay schedule bills before the move-to-next-period operation. The selector loads only the
 * freeze status and bill number. Each bill whose freeze status is set to anything other than
 * unfrozen gets an error. The numbers of all bills in the selection are then logged under the
 * move-to-next-period action.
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
 * @description: 转下期操作校验器
 */
public class PayScheBillTransNextValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Builds a new two-field list instead of extending the parent's, so only freezestatus and
        // billno are requested.
        List<String> selector = new ArrayList<>(2);
        selector.add("freezestatus");
        selector.add("billno");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<String> billNos = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject selectRowObj = extendedDataEntity.getDataEntity();
            billNos.add(selectRowObj.getString("billno"));
            String freezeStatus = selectRowObj.getString("freezestatus");
            // A null or blank freeze status passes, the same as the unfrozen value; only a
            // non-blank value other than unfrozen adds an error. The loop goes on, so every bill
            // is checked.
            if (null != freezeStatus && !freezeStatus.trim().equals("") && !FreezeStatusEnum.UnFrozen.getValue().equals(freezeStatus)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("付款排程单需为未冻结状态，方可转至下一期。", "PayScheBillTransNextValidator_1", "tmc-psd-business", new Object[0]));
            }
        }
        // Runs after the loop whether or not errors were added, so bills that failed the check are
        // logged too.
        PayScheduleLog.getInstance().logPaySchedule(billNos, ResManager.loadKDString("转下期", "PayScheBillTransNextValidator_2", "tmc-psd-business", new Object[0]));
    }
}
