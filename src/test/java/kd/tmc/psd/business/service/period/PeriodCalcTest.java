/*
 * Builds an unsaved psd_scheperiodset for 2024, turns it into a SchePeriod and passes it to the
 * weekly, ten-day and monthly calculators. Each calculator fills the list it is given with
 * ScheCalcResult periods from inside its constructor. assertCoversTheYear checks that the periods
 * run from 1 January to 31 December, are numbered from 1, carry names built from year and number,
 * and that each one starts the day after the previous one ends. Other asserts fix specific
 * boundaries. The monthly test also saves bd_period rows, which replace calendar months with
 * accounting periods.
 */
package kd.tmc.psd.business.service.period;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.psd.business.PsdTestBase;
import kd.tmc.psd.business.service.period.calc.MonthlySchePeriodCalc;
import kd.tmc.psd.business.service.period.calc.TenDaySchePeriodCalc;
import kd.tmc.psd.business.service.period.calc.WeeklySchePeriodCalc;
import kd.tmc.psd.business.service.period.model.ScheCalcResult;
import kd.tmc.psd.business.service.period.model.SchePeriod;

/** The period calculators as the period-definition form uses them: a period set (psd_scheperiodset) in, its periods out. */
public class PeriodCalcTest extends PsdTestBase {
    /**
     * The same period type is set on the period set and on the bd_period rows saved in the monthly
     * test.
     */
    private static final long PERIOD_TYPE = 9401L;

    private static SchePeriod periodSet(String cycle) {
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("psd_scheperiodset");
        set.set("periodyear", 2024);
        set.set("cycle", cycle);
        set.set("fixeddate", "");
        set.set("periodtype", PERIOD_TYPE);
        return SchePeriod.fromDynamicObject(set);
    }

    /**
     * Dates are compared as yyyy-MM-dd text, so the time of day plays no part.
     */
    private static String d(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static int month(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.MONTH is zero-based; this does not matter here because only start and end
        // months are compared with each other.
        return c.get(Calendar.MONTH);
    }

    /** Periods follow one another without gap from the first to the last day of 2024. */
    private static void assertCoversTheYear(List<ScheCalcResult> periods) {
        assertEquals("2024-01-01", d(periods.get(0).getStartDate()));
        assertEquals("2024-12-31", d(periods.get(periods.size() - 1).getEndDate()));
        for (int i = 0; i < periods.size(); i++) {
            ScheCalcResult p = periods.get(i);
            assertEquals(Integer.valueOf(i + 1), p.getPeriodNum());
            assertEquals("2024年第" + (i + 1) + "期", p.getName());
            if (i > 0) {
                // The expected start is the previous end plus one calendar day, which also crosses
                // month ends, for example from 2024-01-31 to 2024-02-01.
                Calendar next = Calendar.getInstance();
                next.setTime(periods.get(i - 1).getEndDate());
                next.add(Calendar.DATE, 1);
                assertEquals(d(next.getTime()), d(p.getStartDate()), "gap before period " + (i + 1));
            }
        }
    }

    private static ScheCalcResult startingOn(List<ScheCalcResult> periods, String day) {
        // Returns null when no period starts on the given day, so a wrong boundary shows up as a
        // NullPointerException in the calling assert.
        return periods.stream().filter(p -> d(p.getStartDate()).equals(day)).findFirst().orElse(null);
    }

    @Test
    void weeksRunMondayToSundayAndStopAtMonthEndUnlessTheCycleIsTheYear() {
        List<ScheCalcResult> monthly = new ArrayList<>();
        // The calculator does its work in the constructor and appends to the list passed in; the
        // instance itself is not kept.
        new WeeklySchePeriodCalc(monthly, periodSet("month"));
        assertCoversTheYear(monthly);
        assertEquals("2024-01-07", d(startingOn(monthly, "2024-01-01").getEndDate()));
        // getDiffDays counts both ends: 2024-01-01 to 2024-01-07 is 7 days.
        assertEquals(Integer.valueOf(7), startingOn(monthly, "2024-01-01").getDiffDays());
        // With the month cycle, the week of Monday 2024-01-29 is cut at 31 January and 1 February
        // starts a new period; with the year cycle the same week runs on to 2024-02-04.
        assertEquals("2024-01-31", d(startingOn(monthly, "2024-01-29").getEndDate()));
        assertEquals("2024-02-04", d(startingOn(monthly, "2024-02-01").getEndDate()));
        // a week ending the day before month end takes that last day too
        assertEquals("2024-09-30", d(startingOn(monthly, "2024-09-23").getEndDate()));
        monthly.forEach(p -> assertEquals(month(p.getStartDate()), month(p.getEndDate())));

        List<ScheCalcResult> yearly = new ArrayList<>();
        new WeeklySchePeriodCalc(yearly, periodSet("year"));
        assertCoversTheYear(yearly);
        assertEquals("2024-02-04", d(startingOn(yearly, "2024-01-29").getEndDate()));
    }

    @Test
    void tenDayPeriodsAreThreeAMonthTheLastOneEndingAtMonthEnd() {
        List<ScheCalcResult> periods = new ArrayList<>();
        new TenDaySchePeriodCalc(periods, periodSet("tenday"));

        // Three periods in each of 12 months give 36.
        assertEquals(36, periods.size());
        assertCoversTheYear(periods);
        assertEquals("2024-01-10", d(periods.get(0).getEndDate()));
        assertEquals(Integer.valueOf(10), periods.get(0).getDiffDays());
        assertEquals("2024-01-21", d(periods.get(2).getStartDate()));
        // The third period of a month takes the rest of it: 21 to 31 January is 11 days, while 21
        // to 29 February in the leap year is 9.
        assertEquals(Integer.valueOf(11), periods.get(2).getDiffDays());
        assertEquals("2024-02-29", d(periods.get(5).getEndDate()));
        assertEquals(Integer.valueOf(9), periods.get(5).getDiffDays());
    }

    @Test
    void monthsAreCalendarMonthsUnlessTheYearHasAccountingPeriods() {
        List<ScheCalcResult> calendar = new ArrayList<>();
        new MonthlySchePeriodCalc(calendar, periodSet("month"));
        assertEquals(12, calendar.size());
        assertCoversTheYear(calendar);
        // 2024 is a leap year, so February ends on the 29th and counts 29 days.
        assertEquals("2024-02-29", d(calendar.get(1).getEndDate()));
        assertEquals(Integer.valueOf(29), calendar.get(1).getDiffDays());

        // Each row is a begin date, an end date and an adjustment flag; the third row is a one-day
        // adjustment period.
        Object[][] rows = {{"2024-01-01", "2024-01-25", false}, {"2024-01-26", "2024-02-25", false},
                {"2024-02-25", "2024-02-25", true}};
        for (Object[] r : rows) {
            DynamicObject period = BusinessDataServiceHelper.newDynamicObject("bd_period");
            period.set("periodyear", 2024);
            period.set("periodtype", PERIOD_TYPE);
            period.set("begindate", java.sql.Date.valueOf((String) r[0]));
            period.set("enddate", java.sql.Date.valueOf((String) r[1]));
            period.set("isadjustperiod", r[2]);
            SaveServiceHelper.save(new DynamicObject[]{period});
        }
        List<ScheCalcResult> accounting = new ArrayList<>();
        new MonthlySchePeriodCalc(accounting, periodSet("month"));
        assertEquals(2, accounting.size(), "the adjustment period is left out");
        assertEquals("2024-01-26", d(accounting.get(1).getStartDate()));
        // 2024-01-26 to 2024-02-25, counting both ends, is 6 days in January plus 25 in February,
        // which makes 31.
        assertEquals(Integer.valueOf(31), accounting.get(1).getDiffDays());
    }
}
