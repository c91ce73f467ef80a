/*
 * Sets up a scheduling run over given schedule bill ids, deriving the date range from the bills
 * themselves. The constructor loads only the expectdate and company of those bills, sorts the
 * dates to take the earliest and latest, and takes the organisation from the first loaded bill. No
 * validation is done, and the bill filter selects exactly the given ids.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 排程日期处理修改排程日期处理器（排程单ID）
 */
public class PayScheProcessorDirectByStartEndDateCreator extends AbstractPayScheProcessorCreator {
	private DynamicObject org;
	private Date startDate;
	private Date endDate;
	private List<Long> scheBillIds = new ArrayList<>();

	// 私有化构造函数
	private PayScheProcessorDirectByStartEndDateCreator() {
	}

	public PayScheProcessorDirectByStartEndDateCreator(List<Long> scheBillIds) {
		this();
		this.scheBillIds = scheBillIds;
		// At least one bill must be found and each must have an expectdate, or the sort and the
		// get(0) below fail.
		DynamicObject[] scheBills = BusinessDataServiceHelper.load("psd_schedulebill",
				String.join(",", "expectdate", "company"),
				new QFilter("id", "in", this.scheBillIds).toArray());

		// Sorted ascending; dates of the 5th, 2nd and 9th give a start of the 2nd and an end of
		// the 9th.
		List<Date> sortedExpectDates = Arrays.stream(scheBills)
				.map(d -> d.getDate("expectdate"))
				.sorted().collect(Collectors.toList());
		startDate = sortedExpectDates.get(0);
		endDate = sortedExpectDates.get(sortedExpectDates.size() - 1);
		// The organisation comes from the first loaded bill only.
		org = scheBills[0].getDynamicObject("company");
	}

	@Override
	protected void validate() {
	}

	@Override
	protected Pair<DynamicObject, Object> getScheInfo() {
		Map<String, Date> value = new HashMap<>();
		value.put("startdate", startDate);
		value.put("enddate", endDate);
		return Pair.of(org, value);
	}

	@Override
	protected List<QFilter> getPayScheBillFilter() {
		return Collections.singletonList(new QFilter("id", "in", scheBillIds));
	}
}
