/*
 * Sets up a scheduling run for one organisation, a stored schedule period and a set of currencies.
 * The constructor loads the organisation, the period record and the currencies, and initialises
 * the inherited error list. validate runs two checks in order and stops at the first failure. It
 * first looks for unapproved period-based processing records of the organisation, then for
 * eligible bills within the period's dates. getScheInfo returns the organisation with the period
 * record itself.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.common.enums.ScheStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 排程期间处理器
 *
 */
public class PayScheProcessorCreator extends AbstractPayScheProcessorCreator {

	private DynamicObject org;
	private DynamicObject currPeriod;
	private List<DynamicObject> currCurrencys = new ArrayList<>();

	public PayScheProcessorCreator(Long orgId, Long periodId, List<Long> currencyIds) {
		this.org = TmcDataServiceHelper.loadSingle(orgId, "bos_org");
		this.currPeriod = TmcDataServiceHelper.loadSingle(periodId, "psd_schedule_period");
		DynamicObject[] currencyArr = TmcDataServiceHelper.load(currencyIds.toArray(),
				EntityMetadataCache.getDataEntityType("bd_currency"));
		this.currCurrencys.addAll(Arrays.asList(currencyArr));
		// Initialised here because validate appends to this inherited list.
		this.errMsgList = new ArrayList<>();
	}

	/**
	 * 周期参数基础校验 1.当前组织下是否有未处理的排程处理记录 2.待排程起日期间内是否有符合要求的排程单
	 */
	@Override
	protected void validate() {
		// 1.判断该组织下是否有未完成审批的排程处理记录，如果有，则返回
		QFilter scheOrgFilter = new QFilter("company", "=", this.org.getPkValue());
		// Any processing record not yet audited counts as unfinished.
		QFilter billStatusFilter = new QFilter("billstatus", "!=",
				BillStatusEnum.AUDIT.getValue());
		// Only processing records tied to a period count; a null or zero period is excluded.
		QFilter schePeriodFilter = new QFilter("scheduleperiod", "is not null", null)
				.and(new QFilter("scheduleperiod", "!=", 0));
		boolean hasUnHandleBill = TmcDataServiceHelper.exists("psd_schedealbill",
				new QFilter[] { scheOrgFilter, billStatusFilter, schePeriodFilter });

		if (hasUnHandleBill) {
			errMsgList.add(String.format(
					ResManager.loadKDString(
							"组织“%s”有未完成审批的排程处理记录。请先通过审批，再进行下一次排程处理。",
							"PayScheProcessorCreator_01", "tmc-psd-business"),
					this.org.getString("name")));
			// Returning here leaves exactly one message and skips the bill search.
			return;
		}

		// 2 查找周期内符合条件的排程单 开始, 结束时间 & 单据状态已审核 & 排程状态未排程
		List<QFilter> billFilter = getPayScheBillFilter();
		boolean existScheBill = TmcDataServiceHelper.exists("psd_schedulebill", billFilter.toArray(new QFilter[] {}));

		if (!existScheBill) {
			errMsgList.add(String.format(
					ResManager.loadKDString("排程周期“%s”内，未找到符合条件的排程单。",
							"PayScheProcessorCreator_02", "tmc-psd-business"),
					this.currPeriod.getString("name")));
			// Only one message can be added on this path as well, since the first check already
			// returned on failure.
			return;
		}
	}

	@Override
	protected List<QFilter> getPayScheBillFilter() {
		// The period record supplies the range that the start-end-date creator receives as
		// arguments instead.
		Date startDate = currPeriod.getDate("startdate");
		Date endDate = currPeriod.getDate("enddate");

		QFilter dateFilter = new QFilter("expectdate", "<=", DateUtils.getDataFormat(endDate, false)).and("expectdate", ">=",
				DateUtils.getDataFormat(startDate, true));
		QFilter statusFilter = new QFilter("schedulstatus", "=",
				ScheStatusEnum.NOSCHEDULE.getValue());
		statusFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));

		QFilter orgFilter = new QFilter("company", "=", this.org.getPkValue());
		List<Object> currencyIds = this.currCurrencys.stream().map(DataEntityBase::getPkValue)
				.collect(Collectors.toList());
		// Only bills in the chosen currencies are selected.
		QFilter currCurrencyFilter = new QFilter("currency", "in", currencyIds);
		// 剔除付款币别为空的单据
		QFilter currNullFilter = new QFilter("paycurrency", "!=", 0L);

		return new ArrayList<>(
				Arrays.asList(dateFilter, statusFilter, orgFilter, currCurrencyFilter, currNullFilter));
	}

	@Override
	protected Pair<DynamicObject, Object> getScheInfo() {
		// The right side is the period record, not a date map as in the date-range creators.
		return Pair.of(this.org, this.currPeriod);
	}
}
