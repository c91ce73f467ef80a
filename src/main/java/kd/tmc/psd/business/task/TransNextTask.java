/*
 * Scheduled job that finds overdue schedule bills which still owe money and have no follow-up
 * bill, and moves them into the current schedule period. The bills are first narrowed by company:
 * only companies with the on-time scheduling parameter switched on are kept. Each remaining
 * company is mapped to the period type of its enabled auto schedule rule, and that period type is
 * mapped to the start date of its period containing today. A bill is moved when its expected date
 * falls before that start. Moving means creating a new bill in the current period and linking the
 * old bill to it through nextscheduleid.
 */
package kd.tmc.psd.business.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.autosche.AutoScheHelper;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;
import kd.tmc.psd.common.helper.PayScheHelper;

/**
 * Moves overdue, not fully paid schedule bills into the current schedule period.
 */
public class TransNextTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(TransNextTask.class);
 	
	@Override
	public void execute(RequestContext context, Map<String, Object> paramMap) throws KDException {
		logger.info("TransNextTask execute start");
		Date currentDate = DateUtils.getCurrentDate();
		QFilter dateFilter = new QFilter("expectdate", "<", currentDate);
		QFilter balanceFilter = new QFilter("waitpayamt", "!=", BigDecimal.ZERO);
		// Bills already moved carry a non-zero nextscheduleid, so this filter keeps a later run
		// from moving the same bill twice.
		QFilter notExisNextFilter = new QFilter("nextscheduleid", "=", 0);
		QFilter statusFilter = new QFilter("schedulstatus", "in", new String[] {ScheStatusEnum.NOSCHEDULE.getValue(), ScheStatusEnum.PAYING.getValue(), ScheStatusEnum.YETPAY.getValue()});
		
		DynamicObjectCollection scheduleBills = QueryServiceHelper.query("psd_schedulebill", String.join(",","id", "company", "expectdate", "schedulstatus" ,"issplit"), 
				new QFilter[] {dateFilter, balanceFilter, notExisNextFilter, statusFilter});
		if (EmptyUtil.isEmpty(scheduleBills)) {
			return;
		}
		Set<Object> orgIds = new HashSet<>(scheduleBills.size());
		for(DynamicObject scheduleBill : scheduleBills){
			// getLong yields Long values, which are also the key type of autoScheRuleMap, so the
			// lookup by company further down matches.
			orgIds.add(scheduleBill.getLong("company"));
		}
		orgIds = orgIds.stream().filter(Objects::nonNull).filter(o -> isOnTimeSche(Long.valueOf(o.toString()))).collect(Collectors.toSet());
		// The rules are loaded only for companies that passed the on-time check; an empty set of
		// companies gives no rules, and then no bill is moved.
		DynamicObject[] autoScheRules = TmcDataServiceHelper.load("psd_autoschedule_rule", String.join(",","scheduleperiod", "orgentryentity.org" ),
				new QFilter[] { new QFilter("orgentryentity.org.id", "in", orgIds),
						new QFilter("enable", "=", Boolean.TRUE),
						PayScheHelper.buildAutoRuleEffDateFilter()});
		// org id -> schedule period type of its auto schedule rule
		Map<Object, Object> autoScheRuleMap = new HashMap<>(autoScheRules.length);
		if(EmptyUtil.isNoEmpty(autoScheRules)) {
			for(DynamicObject autoScheRule : autoScheRules) {
				DynamicObjectCollection applyOrgs = autoScheRule.getDynamicObjectCollection("orgentryentity");
				// If one company appears in several loaded rules, the rule put last wins. Rules
				// without a period, and companies with on-time scheduling off, are left out of the
				// map.
				applyOrgs.stream().filter(Objects::nonNull).forEach(applyOrgEntry->{
					Long orgId = applyOrgEntry.getDynamicObject("org").getLong("id");
					if (autoScheRule.getDynamicObject("scheduleperiod") != null && isOnTimeSche(orgId)) {
						autoScheRuleMap.put(orgId, autoScheRule.getDynamicObject("scheduleperiod").getPkValue());
					}
				});
			}
		}
		// start dates of the periods containing the current date, per period type
		int currYear = DateUtils.getYear(currentDate);
		DynamicObject[] schePeriods = TmcDataServiceHelper.load("psd_schedule_period", String.join(",","schetype", "startdate" ),
				new QFilter[] {new QFilter("periodyear", "=", currYear),
						new QFilter("startdate", "<=", currentDate),
						new QFilter("enddate", ">=", currentDate)});
		Map<Object, Date> periodDates = new HashMap<>(schePeriods.length);
		if (EmptyUtil.isNoEmpty(schePeriods)) {
			// Periods without a schedule type are skipped. If two periods of one type both contain
			// today, the later one in the array overwrites the earlier.
			Arrays.stream(schePeriods).filter(o -> Objects.nonNull(o.getDynamicObject("schetype"))).forEach(schePeriod ->
					periodDates.put(schePeriod.getDynamicObject("schetype").getPkValue(), schePeriod.getDate("startdate"))
			);
		}
		
		List<Object> transBillIds = new ArrayList<>(scheduleBills.size());
		for (DynamicObject scheduleBill : scheduleBills) {
			Object orgPkValue = scheduleBill.getLong("company");
			Date expectDate = scheduleBill.getDate("expectdate");
			Object periodType = autoScheRuleMap.get(orgPkValue);
			// The bill is left as it is when its company has no usable rule, when its period type
			// has no period covering today, or when it is flagged as split.
			if (periodType == null) {
				continue;
			}
			Date periodDate = periodDates.get(periodType);
			if (periodDate == null) {
				continue;
			}
			boolean isDiffSplit = scheduleBill.getBoolean("issplit");
			if (isDiffSplit) {
				continue;
			}
			// The bill moves only if it was expected before the current period began. For example,
			// with a period running from day 5 to day 11 and today on day 8, a bill expected on
			// day 3 moves, while one expected on day 6 stays even though it is overdue.
			if (expectDate.compareTo(periodDate) < 0) {
				transBillIds.add(scheduleBill.getLong("id"));
			} 
		}
		logger.info("\u8f6c\u4e0b\u671f\u5355\u636eID\u96c6\u5408 transBillIds\uff1a{}",LoggerPrintHelper.printCollectionLogger(transBillIds));
		if (EmptyUtil.isEmpty(transBillIds)) {
			logger.info("TransNextTask execute end");
			return;
		}
		List<DynamicObject> insertList = new ArrayList<>(transBillIds.size());
		List<DynamicObject> updateList = new ArrayList<>(transBillIds.size());
		// The full bills are reloaded here because the earlier query fetched only a few columns
		// and transToNextPeriod works on the whole bill.
		DynamicObject[] transBills = BusinessDataServiceHelper.load(transBillIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
		for (DynamicObject transBill : transBills) {
			DynamicObject newScheduleBill = null;
			try {
				newScheduleBill = AutoScheHelper.transToNextPeriod(transBill);
			} catch (Exception e){
				logger.info("PayScheBillExecuteService transToNextPeriod : " + ExceptionUtils.getExceptionStackTraceMessage(e));
				// A bill whose transfer throws is logged and skipped, so one bad bill does not
				// stop the others; neither a new bill nor a link is written for it.
				continue;
			}
			insertList.add(newScheduleBill);
			// link the source bill to the newly created bill
			DynamicObject upBill = new DynamicObject(EntityMetadataCache.getDataEntityType("psd_schedulebill"));
			upBill.set("id",transBill.getPkValue());
			if(ScheStatusEnum.NOSCHEDULE.getValue().equals(transBill.getString("schedulstatus")))
				upBill.set("schedulstatus", ScheStatusEnum.TONEXT.getValue());
			upBill.set("nextscheduleid",newScheduleBill.getLong("id"));
			updateList.add(upBill);
		}
		if(!EmptyUtil.isEmpty(insertList)) {
			// New bills are saved before the source bills are updated with links to their ids.
			SaveServiceHelper.save(insertList.toArray(new DynamicObject[insertList.size()]));
		}
		if(!EmptyUtil.isEmpty(updateList)) {
			SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
		}
		logger.info("TransNextTask execute end");
	}

	/**
	 * Whether on-time scheduling is enabled for the organization.
	 * @param orgId organization id
	 * @return true if enabled
	 */
	private boolean isOnTimeSche(Long orgId) {
		// Reads the boolean app parameter for the psd application at the level of the given
		// organization.
		String appId = AppMetadataCache.getAppInfo("psd").getId();
		return (Boolean) TmcParameterHelper.getAppParameter(appId, orgId, "ontimesche");
	}
}
