/*
 * Sets up a scheduling run for one organisation, a set of currencies and a caller-given date
 * range. The constructor loads the organisation and currency records and initialises the inherited
 * error list. validate checks existence with the same filters that getPayScheBillFilter returns,
 * so the check and the later bill selection use the same conditions. getScheInfo pairs the
 * organisation with a map of the two dates.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
public class PayScheProcessorByStartEndDateCreator extends AbstractPayScheProcessorCreator {

	// 组织
	private DynamicObject org;
	// 周期始
	private Date startDate;
	// 周期末
	private Date endDate;
	/**
	 * Filled once in the constructor; only the primary keys are used, to build the currency
	 * filter.
	 */
	private List<DynamicObject> currCurrencys = new ArrayList<>();

	public PayScheProcessorByStartEndDateCreator(Long orgId, Date startDate, Date endDate, List<Long> currencyIds) {
		org = TmcDataServiceHelper.loadSingle(orgId, "bos_org");
		this.startDate = startDate;
		this.endDate = endDate;
		DynamicObject[] currencyArr = TmcDataServiceHelper.load(currencyIds.toArray(),
				EntityMetadataCache.getDataEntityType("bd_currency"));
		this.currCurrencys.addAll(Arrays.asList(currencyArr));
		// Initialised here because validate appends to this inherited list.
		this.errMsgList = new ArrayList<>();
	}

	/**
	 * 周期参数基础校验：待排程起止日期范围内是否有符合要求的排程单
	 */
	@Override
	protected void validate() {
		// 查找日期范围内符合条件的排程单 开始, 结束时间 & 单据状态已审核 & 排程状态未排程
		List<QFilter> billFilter = getPayScheBillFilter();
		// A single existence query; when no bill matches, one error message is added and nothing
		// else is done.
		boolean existScheBill = TmcDataServiceHelper.exists("psd_schedulebill", billFilter.toArray(new QFilter[] {}));

		if (!existScheBill) {
			errMsgList.add(ResManager.loadKDString("排程开始、结束日期范围内, 未找到符合条件的排程单。",
					"PayScheProcessorByStartEndDateCreator_0", "tmc-psd-business"));
		}
	}

	@Override
	protected List<QFilter> getPayScheBillFilter() {

		// Both bounds are inclusive; the end date and the start date are formatted with different
		// flags before comparison.
		QFilter dateFilter = new QFilter("expectdate", "<=", DateUtils.getDataFormat(endDate, false)).and("expectdate", ">=",
				DateUtils.getDataFormat(startDate, true));
		QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		// Together these require an audited bill that is not yet scheduled.
		statusFilter.and(new QFilter("schedulstatus", "=", ScheStatusEnum.NOSCHEDULE.getValue()));

		QFilter orgFilter = new QFilter("company", "=", this.org.getPkValue());
		List<Object> currencyIds = this.currCurrencys.stream().map(DataEntityBase::getPkValue)
				.collect(Collectors.toList());
		QFilter currCurrencyFilter = new QFilter("currency", "in", currencyIds);
		// 剔除付款币别为空的单据
		QFilter currNullFilter = new QFilter("paycurrency", "!=", 0L);

		// Five filters are applied together, returned in a new mutable list.
		return new ArrayList<>(
				Arrays.asList(dateFilter, statusFilter, orgFilter, currCurrencyFilter, currNullFilter));
	}

	@Override
	protected Pair<DynamicObject, Object> getScheInfo() {

		// The keys startdate and enddate are the same ones the other date-based creators put in
		// their maps.
		Map<String, Date> value = new HashMap<>();
		value.put("startdate", startDate);
		value.put("enddate", endDate);

		return Pair.of(this.org, value);

	}
}
