/*
 * Splits a schedule year into monthly periods and appends them to the list the caller passes in.
 * It first loads the non-adjustment periods of the configured period type for that year from
 * bd_period, sorted by period number, and turns each one into a result. Only when no such periods
 * exist does it fall back to twelve calendar months starting on the year's first day. Every result
 * carries its number, name, start and end dates, and the day count that DateUtils.getDiffDays
 * gives for those dates.
 */
package kd.tmc.psd.business.service.period.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.business.service.period.model.ScheCalcResult;
import kd.tmc.psd.business.service.period.model.ScheCalcResultBuilder;
import kd.tmc.psd.business.service.period.model.SchePeriod;

public class MonthlySchePeriodCalc extends AbstractSchePeriodCalc {
    public MonthlySchePeriodCalc(List<ScheCalcResult> calcResult, SchePeriod schePeriod) {
        super(calcResult, schePeriod);
    }

    @Override
    protected void calculate(List<ScheCalcResult> calcResult, SchePeriod schePeriod) {
        Integer year = schePeriod.getYear();
        String periodTypeId = schePeriod.getPeriodTypeId();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("periodyear", "=", year));
        // Long.valueOf throws NumberFormatException on a non-numeric id;
        // SchePeriod.fromDynamicObject stores "0" when no period type is set.
        filters.add(new QFilter("periodtype", "=", Long.valueOf(periodTypeId)));
        // Adjustment periods are left out, so only regular periods get numbers and results.
        filters.add(new QFilter("isadjustperiod", "=", "0"));
        DynamicObject[] periods = TmcDataServiceHelper.load("bd_period",
                "id,name,begindate,enddate,isadjustperiod,periodnumber", filters.toArray(new QFilter[filters.size()]), "periodnumber", -1);
        if (periods.length > 0) {
            for (int j = 0; j < periods.length; j++) {
                DynamicObject period = periods[j];
                // The period number is the position in the sorted array (j + 1), not the stored
                // periodnumber, so gaps in the stored numbering are closed up.
                ScheCalcResult result = ScheCalcResultBuilder.create().periodNum(j + 1)
                        .name(getPeriodName(year, j + 1)).startDate(period.getDate("begindate"))
                        .endDate(period.getDate("enddate"))
                        .diffDays(DateUtils.getDiffDays(period.getDate("begindate"), period.getDate("enddate")))
                        .build();
                calcResult.add(result);
            }
        } else {
            Date startDate = DateUtils.getYearFirst(year);

            // Fallback of twelve contiguous months: each ends at DateUtils.getMaxMonthDate of its
            // start, and the next one starts the following day.
            for (int i = 1; i < 13; i++) {
                Date endDate = DateUtils.getMaxMonthDate(startDate);

                ScheCalcResult result = ScheCalcResultBuilder.create().periodNum(i).name(getPeriodName(year, i))
                        .startDate(startDate).endDate(endDate).diffDays(DateUtils.getDiffDays(startDate, endDate))
                        .build();
                // startDate is advanced only after the result is built, because the builder has
                // already taken the current start.
                startDate = DateUtils.getNextDay(endDate, 1);
                calcResult.add(result);
            }
        }
    }
}
