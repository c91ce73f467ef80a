/*
 * Sets up an immediate scheduling run over given schedule bill ids. getScheInfo loads the first
 * bill and looks up the schedule period for its company and expected date. validate reuses
 * getScheInfo to find the organisation, then adds an error when that organisation has unapproved
 * period-based processing records; it does not check whether eligible bills exist. The bill filter
 * selects exactly the given ids.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.business.service.period.PeriodHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 即时排程修改排程日期处理器（排程单ID）
 */
public class PayScheProcessorDirectCreator extends AbstractPayScheProcessorCreator {
	private List<Long> shceBillIds = new ArrayList<>();

	// 私有化构造函数
	private PayScheProcessorDirectCreator() {
	}

	public PayScheProcessorDirectCreator(List<Long> shceBillIds) {
		this();
		// The private no-argument constructor runs first; the field list given at declaration is
		// then replaced by the caller's list.
		this.shceBillIds = shceBillIds;
	}

	// 判断该组织下是否有未完成审批的排程处理记录
	@Override
	protected void validate() {
		// 获取组织
		DynamicObject org = getScheInfo().getLeft();
		// The same three conditions as the first check in PayScheProcessorCreator.validate.
		QFilter scheOrgFilter = new QFilter("company", "=", org.getPkValue());
		QFilter billStatusFilter = new QFilter("billstatus", "!=",
				BillStatusEnum.AUDIT.getValue());
		QFilter schePeriodFilter = new QFilter("scheduleperiod", "is not null", null)
				.and(new QFilter("scheduleperiod", "!=", 0));
		boolean hasUnHandleBill = TmcDataServiceHelper.exists("psd_schedealbill",
				new QFilter[] { scheOrgFilter, billStatusFilter, schePeriodFilter });

		if (hasUnHandleBill) {
			errMsgList.add(String.format(
					ResManager.loadKDString(
							"组织“%s”有未完成审批的排程处理记录。请先通过审批，再进行下一次排程处理。",
							"PayScheProcessorCreator_01", "tmc-psd-business"),
					org.getString("name")));
		}
	}

	@Override
	protected Pair<DynamicObject, Object> getScheInfo() {
		// Each call reloads the first bill, so validate and any later call to getScheInfo read it
		// separately; the list must be non-empty.
		DynamicObject shceBill = TmcDataServiceHelper.loadSingle(shceBillIds.get(0),
				EntityMetadataCache.getDataEntityType("psd_schedulebill"));
		DynamicObject company = shceBill.getDynamicObject("company");
		Date expectDate = shceBill.getDate("expectdate");
		// The period is resolved from the first bill's expected date alone; the other bills' dates
		// are not consulted.
		DynamicObject schePeriod = PeriodHelper.getPeriodByDate(company.getLong("id"), expectDate);
		return Pair.of(company, schePeriod);
	}

	@Override
	protected List<QFilter> getPayScheBillFilter() {
		return Collections.singletonList(new QFilter("id", "in", shceBillIds));
	}
}
