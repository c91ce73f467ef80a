/*
 * Blocks saving a pay schedule bill that is newly created from a source bill when its company has
 * not enabled the PSD001 parameter. The operation variable isEnablePayScheCheck can turn the check
 * off. A failure throws at once and ends the whole batch.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.PsdParamEnum;
import kd.tmc.psd.common.helper.PsdParameterHelper;

public class PayScheBillSaveValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("sourcebilltype");
		selector.add("billno");
		selector.add("company");
		
		selector.add("sourcebillid");
		selector.add("srcpaytotalamt");
		selector.add("sourcebillentryid");
		
		selector.add("schedulstatus");
		selector.add("applyamt");
		
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		boolean enablePaySche = true;
		Map<String, String> variables = getOption().getVariables();

		// The check stays on unless the variable is present with a value that Boolean.valueOf
		// reads as false. Any text other than "true", in any letter case, counts as false, and a
		// null value keeps the check on.
		if (variables != null && !variables.isEmpty() && variables.containsKey("isEnablePayScheCheck")){
			enablePaySche = Optional.ofNullable(variables.get("isEnablePayScheCheck"))
					.map(o -> Boolean.valueOf(o)).orElseGet(() -> true);
		}

		for (ExtendedDataEntity data : dataEntity) {

			DynamicObject payScheBill = data.getDataEntity();
			String sourcebilltype = payScheBill.getString("sourcebilltype");

			//非新增情况不需要校验
			if (EmptyUtil.isEmpty(sourcebilltype) || payScheBill.getDataEntityState().getFromDatabase()) {
				continue;
			}
			DynamicObject companyDO = payScheBill.getDynamicObject("company");
			// The parameter is read for the bill's own company, whose primary key is cast to Long.
			boolean sysParm = PsdParameterHelper.getAppBoolParameter((Long) companyDO.getPkValue(), PsdParamEnum.PSD001.getValue());
			if (!sysParm && enablePaySche) {
				String errorMessage = ResManager.loadKDString("%s：该组织没有开启是否启用付款排程参数，不能下推付款排程单。",
						"PayScheBillSaveValidator_1", "tmc-psd-business");
				// Thrown rather than added as a message, so bills after this one in the batch are
				// not checked.
				throw new KDBizException(String.format(errorMessage, data.getBillNo()));
			}

		}
	}

}
