/*
 * Allows repairing the payment status only for schedule bills that are paying and whose payment
 * response status is an unknown error or a push error; every other bill gets one error. All bill
 * numbers are collected during the check and logged once afterwards as a payment compensation
 * entry.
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
import kd.tmc.psd.common.enums.PayScheRespEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 排程单修复付款状态校验器
 */
public class PayScheBillFixEntryValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// 获取需要的字段是为了减少数据查询压力，提升校验性能
		List<String> selector = super.getSelector();
		selector.add("schedulstatus");//排程状态
		selector.add("payrespstatus");//付款响应状态
		selector.add("billno");
		return selector;
	}

	/**
	 * 只有付款中且付款响应状态为未知异常或推送异常的排程单才能修复付款状态
	 */
	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		List<String> billNos = new ArrayList<>(extendedDataEntities.length);
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject data = extendedDataEntity.getDataEntity();
			String scheStatus = data.getString("schedulstatus");
			String respStatus = data.getString("payrespstatus");
			billNos.add(data.getString("billno"));
			// Fails when the status is not paying, or when the response status is neither of the
			// two error values; for example, a paying bill with any other or a null response
			// status is rejected.
			if (!ScheStatusEnum.PAYING.getValue().equals(scheStatus) ||
					(!PayScheRespEnum.UNKNOWN_ERR.getValue().equals(respStatus) &&
					!PayScheRespEnum.PUSH_ERR.getValue().equals(respStatus))) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("只有付款中且付款响应状态不为空的排程单，才能修复付款状态。",
						"PayScheBillFixEntryValidator_0", "tmc-psd-business", new Object[0]));
			}
		}
		// Runs after the loop whether or not any bill failed.
		PayScheduleLog.getInstance().logPaySchedule(billNos,ResManager.loadKDString("付款补偿",
				"PayScheBillFixEntryValidator_01", "tmc-psd-business", new Object[0]));
	}
}
