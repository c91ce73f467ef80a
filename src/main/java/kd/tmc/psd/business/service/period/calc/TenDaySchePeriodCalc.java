/*
 * Splits the schedule year into 36 periods, three per month, and appends each to the caller's
 * list. Periods whose number is not a multiple of 3 span ten days with a fixed day count of 10.
 * Every third period runs to DateUtils.getLastDayOfMonth of its start and so takes the rest of the
 * month. Each period starts the day after the previous one ends, beginning on the year's first
 * day.
 */
package kd.tmc.psd.business.service.period.calc;

import java.util.Date;
import java.util.List;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.business.service.period.model.ScheCalcResult;
import kd.tmc.psd.business.service.period.model.ScheCalcResultBuilder;
import kd.tmc.psd.business.service.period.model.SchePeriod;

public class TenDaySchePeriodCalc extends AbstractSchePeriodCalc {
    public TenDaySchePeriodCalc(List<ScheCalcResult> calcResult, SchePeriod schePeriod) {
        super(calcResult, schePeriod);
    }

    @Override
    protected void calculate(List<ScheCalcResult> calcResult, SchePeriod schePeriod) {
        Integer year = schePeriod.getYear();
        Date startDate = schePeriod.getStartDate();
        // This initial end date is overwritten in the loop before it is read.
        Date endDate = schePeriod.getEndDate();
        int periodDay = 10;
        for (int i = 1; i < 37; i++) {
            if (i % 3 != 0) {
                periodDay = 10;
                // A ten-day period ends nine days after its start, so both ends are included, e.g.
                // the 1st to the 10th.
                endDate = DateUtils.getNextDay(startDate, periodDay - 1);
            } else {
                endDate = DateUtils.getLastDayOfMonth(startDate);
                // Only the third period of a month has a variable length, so only it uses
                // getDiffDays for its day count.
                periodDay = DateUtils.getDiffDays(startDate, endDate);
            }
            ScheCalcResult result = ScheCalcResultBuilder.create().periodNum(i).name(getPeriodName(year, i))
                    .startDate(startDate).endDate(endDate).diffDays(periodDay).build();
            calcResult.add(result);
            startDate = DateUtils.getNextDay(endDate, 1);
        }
    }
}
