/*
 * Checks pay schedule bills before the pay operation. Each bill must be audited and either fully
 * scheduled or still paying with a scheduled total above its apply amount. It must also not be
 * frozen and must have at least one entry of the schedule bill type. Each failure adds an error
 * message and checking moves on to the next rule, and the bill numbers of the whole batch are
 * logged after the loop whether or not any check failed.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleLog;
import kd.tmc.psd.common.enums.BillTypeEnum;
import kd.tmc.psd.common.enums.FreezeStatusEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 付款排程单付款操作校验器
 */
public class PayScheBillPayValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = new ArrayList<>(8);
		selector.add("billstatus");
		selector.add("schedulstatus");
		selector.add("applyamt");
		selector.add("scheduletotalamt");
		selector.add("freezestatus");
		selector.add("billno");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataentity) throws KDBizException {
		List<String> billNos = new ArrayList<>(dataentity.length);
		for (ExtendedDataEntity data : dataentity) {
			DynamicObject payScheBill = data.getDataEntity();
			billNos.add(payScheBill.getString("billno"));

			// 校验单据状态是否已审核
			String billStatus = payScheBill.getString("billstatus");
			if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
				addErrorMessage(data, ResManager.loadKDString("单据未审核，无法付款。", "PayScheBillPayValidator_1", "tmc-psd-business"));
			}

			// 校验单据排程状态
			String scheStatus = payScheBill.getString("schedulstatus");
			BigDecimal applyAmt = payScheBill.getBigDecimal("applyamt");
			BigDecimal scheTotalAmt = payScheBill.getBigDecimal("scheduletotalamt");
			// Passes when the status is YETSCHEDULE, or when it is PAYING and scheduletotalamt
			// exceeds applyamt. For example, PAYING with applyamt 100 and scheduletotalamt 150
			// passes, while the same status with a total of 100 fails.
			if (!ScheStatusEnum.YETSCHEDULE.getValue().equals(scheStatus)
					&& !(scheTotalAmt.compareTo(applyAmt) > 0
							&& ScheStatusEnum.PAYING.getValue().equals(scheStatus))) {
				addErrorMessage(data, ResManager.loadKDString("已排程且未完成付款的付款排程单才能付款。", "PayScheBillPayValidator_2",
						"tmc-psd-business"));
			}

			// 校验是否冻结
			String freezeStatus = payScheBill.getString("freezestatus");
			// A null or blank freeze status passes here. Only a non-blank value other than
			// UnFrozen is rejected, and the message begins with the bill number.
			if (null != freezeStatus && !freezeStatus.trim().equals("")
					&& !FreezeStatusEnum.UnFrozen.getValue().equals(freezeStatus)) {
				addErrorMessage(data, String.format(
						ResManager.loadKDString("%s 未冻结的付款排程单才允许付款。", "PayScheBillPayValidator_3", "tmc-psd-business"),
						payScheBill.getString("billno")));
			}
			
			// 校验单据是否有待排程付款单分录
			DynamicObjectCollection entryList = payScheBill.getDynamicObjectCollection("entrys");
			boolean nonWaitSchePayBill = entryList.stream().noneMatch(o -> BillTypeEnum.SCHEBILL.getValue()
					.equals(o.getString("e_billtype")));
			// A bill fails when it has no entries or when none of its entries has e_billtype equal
			// to SCHEBILL.
			if (entryList.size() == 0 || nonWaitSchePayBill) {
				addErrorMessage(data, ResManager.loadKDString("排程单分录中，无待排程付款单信息，无法付款。",
						"PayScheBillPayValidator_4", "tmc-psd-business"));
			}
		}
		PayScheduleLog.getInstance().logPaySchedule(billNos, ResManager.loadKDString("付款", "PayScheBillPayValidator_5", "tmc-psd-business"));
	}
}
