/*
 * Checks each payment schedule bill before a difference split, then logs the operation for the
 * whole batch. For each bill the checks run in a fixed order, and only the first failure is
 * reported: a zero schedule balance, then a status among six rejected states, then a nonzero
 * nextscheduleid, then a freeze status other than unfrozen. Bill numbers are gathered in the same
 * pass and handed to PayScheduleLog once after the loop.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.math.BigDecimal;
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
 * 差额拆分时的校验器
 */
public class PayScheBillDiffSplitValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// 设置需要获取的字段，校验器引入的依赖字段尽量少，以提升性能
		List<String> selector = super.getSelector();
		selector.add("expectpaydate");
		selector.add("expectdate");
		selector.add("waitpayamt");
		selector.add("applyamt");
		selector.add("batchnum");
		selector.add("issplit");
		selector.add("nextscheduleid");
		selector.add("prescheduleid");
		selector.add("schedulstatus");
		selector.add("balanceamt");
		selector.add("id");
		selector.add("freezestatus");//冻结状态
		selector.add("billno");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		//单据编号
		List<String> billNos = new ArrayList<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities){
			DynamicObject dataEntityDy = dataEntity.getDataEntity();
			billNos.add(dataEntityDy.getString("billno"));
			BigDecimal balanceAmt = dataEntityDy.getBigDecimal("balanceamt");
			// compareTo ignores scale, so a balance of 0.00 counts as zero; such a bill gets only
			// message 01 and skips every later check.
			if (balanceAmt.compareTo(BigDecimal.ZERO) == 0) {
				addErrorMessage(dataEntity, ResManager.loadKDString("只有排程余额不等于0的排程单才能进行差额拆分。",
						"PayScheBillDiffSplitValidator_01", "tmc-psd-business", new Object[0]));
			} else {
				// 非“已排程”、“付款中”、“已付款的排程单不能进行差额拆分。
				String status = dataEntityDy.getString("schedulstatus");
				// The six statuses listed here are rejected with message 02; any other status goes
				// on to the carry-over and freeze checks.
				if (!ScheStatusEnum.NOSCHEDULE.getValue().equals(status) &&
                        !ScheStatusEnum.SCHEDULING.getValue().equals(status) &&
                        !ScheStatusEnum.YETCHARGEBACK.getValue().equals(status) &&
                        !ScheStatusEnum.TONEXT.getValue().equals(status) &&
                        !ScheStatusEnum.AFRESHSCHE.getValue().equals(status) &&
                        !ScheStatusEnum.CHANGEDATE.getValue().equals(status)) {
					Long nextScheduleId = dataEntityDy.getLong("nextscheduleid");
					// Both null and 0 mean the bill has not been carried to a next period.
					if (nextScheduleId != null && nextScheduleId != 0) {
						addErrorMessage(dataEntity, ResManager.loadKDString("只有未转下期的排程单可以进行差额拆分。",
								"PayScheBillDiffSplitValidator_03", "tmc-psd-business", new Object[0]));
					} else {
						// Reached only for bills with an accepted status and no next schedule
						// bill.
						String freezeStatus = dataEntityDy.getString("freezestatus");
						//只有未冻结的排程单能进行差额拆分
						if (!FreezeStatusEnum.UnFrozen.getValue().equals(freezeStatus)) {
							addErrorMessage(dataEntity, ResManager.loadKDString("只有未冻结的排程单才能进行差额拆分",
									"PayScheBillDiffSplitValidator_04", "tmc-psd-business", new Object[0]));
						}
					}
				} else {
					addErrorMessage(dataEntity, ResManager.loadKDString("只有排程状态为已排程、付款中或已付款的排程单才能进行差额拆分。",
							"PayScheBillDiffSplitValidator_02", "tmc-psd-business", new Object[0]));
				}
			}
		}

		// Logged once for every collected bill number, including bills that received errors above.
		PayScheduleLog.getInstance().logPaySchedule(billNos,ResManager.loadKDString("差额拆分",
				"PayScheBillDiffSplitValidator_05", "tmc-psd-business", new Object[0]));
	}
}
