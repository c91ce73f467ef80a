/*
 * Looks up schedule periods for an organization. The organization's enabled automatic schedule
 * rule, filtered by the rule effective-date filter, supplies the period type. Periods of that type
 * overlapping a date range are queried by id only and then reloaded with all properties. The next
 * period is found by counting the periods in the current period's year and either advancing the
 * number or rolling over to period 1 of the following year. A missing rule or period type raises
 * KDBizException, while a missing period yields null.
 */
package kd.tmc.psd.business.service.period;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.common.helper.PayScheHelper;

public class PeriodHelper {

    /** 获取当前的期间 */
    public static DynamicObject getCurrPeriod(Long orgId){
        // A null org returns null early, before the rule lookup that could throw.
        if(null == orgId){
            return null;
        }
        Date currentDate = DateUtils.getCurrentDate();
        return getPeriodByDate(orgId, currentDate);
    }

    /** 根据日期获取期间 */
    public static DynamicObject getPeriodByDate(Long orgId, Date date){
        // Uses the same date as both bounds, so only periods containing that day match. When
        // several match, the first element of the loaded array is taken.
        DynamicObject[] schePeriods = getPeriodByDates(orgId, date, date);
        return (null!=schePeriods && schePeriods.length>0) ? schePeriods[0] : null;
    }

    public static DynamicObject[] getPeriodByDates(Object orgId, Date startDate, Date endDate){
        // Both bounds pass through the same DateUtils.getDataFormat call, so they are compared in
        // the same form in the filters below.
        startDate = DateUtils.getDataFormat(startDate,true);
        endDate = DateUtils.getDataFormat(endDate,true);
        // 获取组织启用的自动排程规则对应的周期类型
        ArrayList<QFilter> conditions = new ArrayList<>(10);
        conditions.add(new QFilter("orgentryentity.org.id", "=", orgId));
        conditions.add(new QFilter("enable", "=", Boolean.TRUE));
        conditions.add(PayScheHelper.buildAutoRuleEffDateFilter());
        // Only the scheduleperiod field of the rule is needed here.
        DynamicObject autoScheRule = TmcDataServiceHelper.loadSingle("psd_autoschedule_rule",
                "scheduleperiod", conditions.toArray(new QFilter[0]));
        if(null == autoScheRule){
            throw new KDBizException(ResManager.loadKDString("组织没有启用状态的自动排程规则，请先设置自动排程规则。",
                    "PeriodHelper_0","tmc-psd-business",new Object[0]));
        }
        DynamicObject periodType = autoScheRule.getDynamicObject("scheduleperiod");
        if(null == periodType){
            throw new KDBizException(String.format(ResManager.loadKDString("组织的自动排程规则没有启用的周期类型，请先设置自动排程规则(%s)的周期类型。",
                    "PeriodHelper_1","tmc-psd-business",new Object[0]),autoScheRule.getString("name")));
        }
        // 获取期间
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("schetype", "=", periodType.getPkValue()));
        // Overlap test: a period is kept when it starts on or before endDate and ends on or after
        // startDate. For example, a range from the 10th to the 20th matches a period from the 1st
        // to the 15th and one from the 18th to the 31st.
        qFilters.add(new QFilter("startdate", "<=", endDate));
        qFilters.add(new QFilter("enddate", ">=", startDate));
        // Loads ids only; loadAllProps then reloads the full entities by those ids.
        DynamicObject[] schePeriods = TmcDataServiceHelper.load("psd_schedule_period", "id", qFilters.toArray(new QFilter[0]));
        return loadAllProps(schePeriods);
    }

    /** 获取当前的下一个期间 */
    public static DynamicObject getNextPeriod(Long orgId){
        DynamicObject currPeriod = getCurrPeriod(orgId);
        if(null != currPeriod) {
            return getNextPeriod(currPeriod.getPkValue());
        }
        return null;
    }

    /** 获取当前的下一个期间 */
    public static DynamicObject getNextPeriod(Object periodId){
        // A period id that finds no record gives null.
        DynamicObject currPeriod = TmcDataServiceHelper.loadSingle(periodId, "psd_schedule_period");
        if(null != currPeriod){
            int periodYear = currPeriod.getInt("periodyear");
            int periodNum = currPeriod.getInt("periodnum");
            DynamicObject scheType = currPeriod.getDynamicObject("schetype");
            QFilter[] filters = {new QFilter("periodyear", "=", periodYear),
                    new QFilter("schetype", "=", scheType.getPkValue())};
            // Counts the periods of this type in the same year. The roll-over below relies on them
            // being numbered 1 to that count without gaps.
            int periodSum = TmcDataServiceHelper.count("psd_schedule_period", filters);
            // 年周期的处理
            if(periodNum >= periodSum){
                periodYear += 1;
                periodNum = 1;
            }else{
                periodNum += 1;
            }
            // Returns null if the target period has not been created, such as the first period of
            // a year with no periods yet.
            return getPeriodByYearAndNum(periodYear, periodNum, scheType.getPkValue());
        }
        return null;
    }

    public static DynamicObject getPeriodByYearAndNum(int periodYear, int periodNum, Object periodTypeId){
        QFilter[] filters = {new QFilter("periodyear", "=", periodYear),
                new QFilter("periodnum", "=", periodNum),
                new QFilter("schetype", "=", periodTypeId)};
        // Only the id is selected, so the result is reloaded in full before returning.
        DynamicObject schePeriod = TmcDataServiceHelper.loadSingle("psd_schedule_period", "id", filters);
        schePeriod = loadAllProps(schePeriod);
        return schePeriod;
    }

    /**
     * Reloads one period by primary key using the full psd_schedule_period entity type, so all of
     * its properties can be read. A null input passes through as null.
     */
    private static DynamicObject loadAllProps(DynamicObject schePeriod){
        if(null == schePeriod){
            return null;
        }
        schePeriod = TmcDataServiceHelper.loadSingle(schePeriod.getPkValue(),
                EntityMetadataCache.getDataEntityType("psd_schedule_period"));
        return schePeriod;
    }

    /**
     * Batch version of the reload above. A null or empty array is returned as it is, without a
     * query.
     */
    private static DynamicObject[] loadAllProps(DynamicObject[] schePeriods){
        if(null == schePeriods || schePeriods.length == 0){
            return schePeriods;
        }
        List<Object> schePeriodIds = Arrays.stream(schePeriods).map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        schePeriods = TmcDataServiceHelper.load(schePeriodIds.toArray(), EntityMetadataCache
                .getDataEntityType("psd_schedule_period"));
        return schePeriods;
    }
}
