/*
 * Builds a scheduling run over an explicit list of schedule bill ids, using a start and end date
 * supplied by the caller. It performs no validation. getScheInfo pairs the company of the first
 * listed bill with a map holding startdate and enddate, and the bill filter selects exactly the
 * listed ids.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 排程时间维护修改处理
 */
public class PayScheProcessorByAfreshCreator extends AbstractPayScheProcessorCreator {
	private Date startDate;
	private Date endDate;
	private List<Long> shceBillIds = new ArrayList<>();

	// 私有化构造函数
	private PayScheProcessorByAfreshCreator() {
	}

	public PayScheProcessorByAfreshCreator(List<Long> shceBillIds, Date startDate, Date endDate) {
		// The private no-argument constructor runs first; the field list given at declaration is
		// then replaced by the caller's list.
		this();
		this.shceBillIds = shceBillIds;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	@Override
	protected void validate() {
	}

	@Override
	protected Pair<DynamicObject, Object> getScheInfo() {
		// The list must be non-empty; only the first bill's company is used, and the other bills'
		// companies are not checked.
		DynamicObject shceBill = TmcDataServiceHelper.loadSingle(shceBillIds.get(0),
				EntityMetadataCache.getDataEntityType("psd_schedulebill"));
		DynamicObject company = shceBill.getDynamicObject("company");

		Map<String, Object> period = new HashMap<>(16);
		period.put("startdate", startDate);
		period.put("enddate", endDate);

		return Pair.of(company, period);
	}

	@Override
	protected List<QFilter> getPayScheBillFilter() {
		return Collections.singletonList(new QFilter("id", "in", shceBillIds));
	}
}
