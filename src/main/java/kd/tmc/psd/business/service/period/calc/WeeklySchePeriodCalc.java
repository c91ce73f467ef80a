/*
 * Splits the schedule year into weekly periods numbered 1, 2, … from the year's first day while
 * the start stays on or before its last day. A week ends where DateUtils.getWeekDate reports its
 * end, and is then cut to the year's last day. Unless the cycle equals ScheCycleEnum.YEAR, weeks
 * are also cut at month end, so no period crosses into the next month. Each new week starts the
 * day after the previous one ends.
 */
package kd.tmc.psd.business.service.period.calc;

import java.util.Date;
import java.util.List;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.business.service.period.model.ScheCalcResult;
import kd.tmc.psd.business.service.period.model.ScheCalcResultBuilder;
import kd.tmc.psd.business.service.period.model.SchePeriod;
import kd.tmc.psd.common.enums.ScheCycleEnum;

public class WeeklySchePeriodCalc extends AbstractSchePeriodCalc {
    public WeeklySchePeriodCalc(List<ScheCalcResult> calcResult, SchePeriod schePeriod) {
        super(calcResult, schePeriod);
    }

    @Override
    protected void calculate(List<ScheCalcResult> calcResult, SchePeriod schePeriod) {
        Date startDate = schePeriod.getStartDate();
        Date lastDate = schePeriod.getEndDate();
        Integer year = schePeriod.getYear();
        String cycle = schePeriod.getCycle();
        // Only the YEAR cycle lets weeks run across a month boundary; every other cycle value
        // clips them at month end.
        boolean isCrossMonth = ScheCycleEnum.YEAR.getValue().equals(cycle);
        Date currMaxDay = null;
        int index = 1;
        while (startDate.compareTo(lastDate) <= 0) {
            currMaxDay = DateUtils.getMaxMonthDate(startDate);
            Date endDate = null;
            // Per the existing comment, 0 means Sunday; on the first period or the first day of a
            // month, the week is measured from the next day, so that Sunday opens a full week
            // instead of forming a one-day period.
            int currWeek = DateUtils.getCurrWeek(startDate);
            if (currWeek == 0 && (index == 1 || DateUtils.getDataFormat(startDate, true)
                    .compareTo(DateUtils.getFirstDayOfMonth(startDate)) == 0)) {
                // 当天为周日且为当月的第一天则为完整的一周
                endDate = (Date) DateUtils.getWeekDate(DateUtils.getNextDay(startDate, 1)).get("endDate");
            } else {
                endDate = (Date) DateUtils.getWeekDate(startDate).get("endDate");
            }

            // 如果日期超出了当月则取当月最后一天
            if (!isCrossMonth && (endDate.compareTo(currMaxDay) > 0
                    || endDate.compareTo(DateUtils.getLastDay(currMaxDay, 1)) == 0)) {
                endDate = currMaxDay;
            }
            // Clipping to the year's last day keeps the final period inside the year and makes the
            // next start pass lastDate, which ends the loop.
            endDate = lastDate.compareTo(endDate) < 0 ? lastDate : endDate;
            ScheCalcResult result = ScheCalcResultBuilder.create().periodNum(index).name(getPeriodName(year, index))
                    .startDate(startDate).endDate(endDate).diffDays(DateUtils.getDiffDays(startDate, endDate)).build();
            calcResult.add(result);

            // Weeks are contiguous: after a month-end cut, the next period starts on the following
            // month's first day.
            startDate = DateUtils.getNextDay(endDate, 1);
            index++;
        }

    }
}
