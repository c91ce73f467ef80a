/*
 * Checks a batch of pay schedule bills before scheduling starts, treating the batch as a whole.
 * The first failed rule throws a PsdException with a code from PayScheBillErrorCode and stops the
 * operation. The rules run in this order: every bill is unscheduled; all bills share one company;
 * when that company has the ontimesche parameter on, all schedule dates lie in one period that has
 * not ended; and no bill is frozen. The bill numbers are logged only after every rule passes.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleLog;
import kd.tmc.psd.business.service.period.PeriodHelper;
import kd.tmc.psd.common.enums.FreezeStatusEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.errorcode.PayScheBillErrorCode;
import kd.tmc.psd.common.exception.PsdException;
import kd.tmc.psd.common.helper.PsdParameterHelper;

/**
 * @Description 付款排程单发起排程校验器
 */
public class PayScheBillStartScheValidator extends AbstractTmcBizOppValidator {

	

	
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("company");
		selector.add("schedulstatus");
		selector.add("expectdate");
		selector.add("freezestatus");

		selector.add("billno");
		return selector;
	}


	/**
	 * 批量校验
	 */
	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		// 校验排程单状态
		PayScheBillErrorCode payScheBillErrorCode = new PayScheBillErrorCode();
		List<DynamicObject> payScheBills = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());
		// A single bill with a status other than NOSCHEDULE rejects the whole batch.
		List<DynamicObject> illegalStatusBills = payScheBills.stream().filter(v -> !v.getString("schedulstatus").equals(ScheStatusEnum.NOSCHEDULE.getValue())).collect(Collectors.toList());
		if(!CollectionUtils.isEmpty(illegalStatusBills)){
			throw new PsdException(payScheBillErrorCode.ILLEGAL_STATUS());
		}

		// 不能跨组织排程
		List<Object> orgIdList = payScheBills.stream().map(v -> v.getDynamicObject("company").getPkValue()).distinct().collect(Collectors.toList());
		if(orgIdList.size() > 1){
			throw new PsdException(payScheBillErrorCode.MUTEX_ORG_EXIST());
		}

		// 不能跨期间排程
		List<Date> expectDates = payScheBills.stream().map(v -> DateUtils.getDataFormat(v.getDate("expectdate"), true)).collect(Collectors.toList());
		Date maxExpectDate = expectDates.get(0);
		Date minExpectDate = expectDates.get(0);
		// Tracks the earliest and latest schedule date in one pass, starting from the first bill's
		// date.
		for(Date expectDate : expectDates){
			minExpectDate = expectDate.compareTo(minExpectDate)<0?expectDate:minExpectDate;
			maxExpectDate = expectDate.compareTo(maxExpectDate)>0?expectDate:maxExpectDate;
		}

		// 校验排程期间
		boolean isOnTimeSche = PsdParameterHelper.getAppBoolParameter((Long)orgIdList.get(0), "ontimesche");
		if(isOnTimeSche){
			// If no period is found for the range, no period is set up. If more than one is found,
			// the bills fall in different periods, for example two bills whose dates lie in
			// consecutive periods.
			DynamicObject[] schePeriods = PeriodHelper.getPeriodByDates(orgIdList.get(0), minExpectDate, maxExpectDate);
			if(schePeriods.length == 0){
				throw new PsdException(payScheBillErrorCode.PERIOD_NOT_EXIST());
			}
			if(schePeriods.length > 1){
				// 不能跨期间排程
				throw new PsdException(payScheBillErrorCode.MUTEX_EXPECTDATE_EXIST());
			}

			// 排程期间必须是当前期间或当期期间之后的期间
			Date currentDate = DateUtils.getDataFormat(DateUtils.getCurrentDate(), true);
			DynamicObject schePeriod = schePeriods[0];
			// The single period passes if its end date is today or later, so a period that is
			// still running is accepted.
			if(schePeriod.getDate("enddate").compareTo(currentDate)<0){
				throw new PsdException(payScheBillErrorCode.EXPECTDATE_BEFORE_CURR());
			}
		}
		// 校验是否冻结
		List<DynamicObject> freezeBillLst = payScheBills.stream().filter(Objects::nonNull)
				.filter(v -> !v.getString("freezestatus").equals(FreezeStatusEnum.UnFrozen.getValue()))
				.collect(Collectors.toList());
        if(freezeBillLst.size()>0){
            throw new PsdException(payScheBillErrorCode.FREEZE_STATUS());
        }
		List<String> billNos = Arrays.stream(dataEntity).map(e -> e.getDataEntity().getString("billno"))
				.collect(Collectors.toList());
		PayScheduleLog.getInstance().logPaySchedule(billNos, ResManager.loadKDString("发起排程", "PayScheBillStartScheValidator_01", "tmc-psd-business"));
	}
	
}
