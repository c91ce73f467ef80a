/*
 * Checks pay schedule bills before the charge-back operation. Unless the operation carries a
 * skip-validation variable, it reads each bill company's charge-back setting and requires all
 * selected bills to share one setting. It also requires each bill to be not scheduled or
 * scheduled. The bill numbers are then logged under the charge-back action.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleLog;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.PsdParameterHelper;

/**
 * @description: 排程单退单操作校验器
 */
public class PayScheChargeBackValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
        List<String> selector = super.getSelector();
		selector.add("schedulstatus");
		selector.add("expectpaydate");
		selector.add("billno");
		selector.add("sourcebilltype");
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Any non-empty value of the key_isskipvalidate option variable skips every check below,
        // and the logging as well.
        String isSkipvalidate = getOption().getVariables().getOrDefault("key_isskipvalidate", "");
        if (EmptyUtil.isNoEmpty(isSkipvalidate)) {
            return;
        }
        Set<String> collScheTypes = new HashSet<>(2);
        List<String> billNos = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject payScheBill = data.getDataEntity();
            billNos.add(payScheBill.getString("billno"));
            // Reads the id of the bill's company, which is the key for the charge-back setting in
            // the application parameters.
            Long pkValue = payScheBill.getDynamicObject("company").getLong("id");
            String chargeBackSet = PsdParameterHelper.getAppStringParameter(pkValue, "chargebackset");
            // An empty setting counts as chargeback, so a company without the parameter matches a
            // company set to chargeback.
            if (EmptyUtil.isEmpty(chargeBackSet)) {
            	chargeBackSet = "chargeback";
            }
            collScheTypes.add(chargeBackSet);
            
            // The set grows as bills are read. The error lands on the first bill whose setting
            // differs from the earlier ones and on every bill after it. For example, settings
            // chargeback, delete, chargeback flag bills two and three but not bill one.
            if(collScheTypes.size() > 1){
            	 addErrorMessage(data, ResManager.loadKDString("当前所选排程单的“排程单退单设置”不允许同时存在退单和删除两种配置。","PayScheChargeBackValidator_2", "tmc-psd-business", new Object[0]));
            }
            
            String schedulStatus = payScheBill.getString("schedulstatus");
            // Any status other than not scheduled or scheduled, including a null status, adds an
            // error.
            if(!ScheStatusEnum.NOSCHEDULE.getValue().equals(schedulStatus) && !ScheStatusEnum.YETSCHEDULE.getValue().equals(schedulStatus)){
            	 addErrorMessage(data, ResManager.loadKDString("只有未排程和已排程状态下，才能退单。", "PayScheChargeBackValidator_0", "tmc-psd-business", new Object[0]));
            }
        }
        PayScheduleLog.getInstance().logPaySchedule(billNos, ResManager.loadKDString("退单", "PayScheChargeBackValidator_3", "tmc-psd-business", new Object[0]));
    }

}
