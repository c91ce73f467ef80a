/*
 * Tests the period setup psd_scheperiodset 401: save syncs psd_schedule_period records with the
 * setup's rows, and delete removes that year's periods. periods() turns every period into one text
 * line, sorted by year and number, so a single string comparison checks names, start dates,
 * status, enable and creator together.
 */
package kd.tmc.psd.business.opservice.period;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.psd.business.PsdTestBase;

/** The period setup psd_scheperiodset: save writes one psd_schedule_period per row, delete removes the year's periods. */
class SchePeriodTest extends PsdTestBase {

    private static List<String> periods() {
        List<String> out = new ArrayList<>();
        // Only month and day are kept from the start date, and a null start date prints as "-".
        SimpleDateFormat f = new SimpleDateFormat("MM-dd");
        for (DynamicObject p : QueryServiceHelper.query("psd_schedule_period",
                "id,name,periodyear,periodnum,startdate,status,enable,creator", new QFilter[0], "periodyear,periodnum")) {
            // Each line reads as year/num, name, start date, then status and enable printed
            // together, then "by" and the creator id. For example, "2025/2 week 2 01-08 C1 by 1".
            out.add(p.getInt("periodyear") + "/" + p.getInt("periodnum") + " " + p.getString("name") + " "
                    + (p.getDate("startdate") == null ? "-" : f.format(p.getDate("startdate"))) + " "
                    + p.getString("status") + p.getString("enable") + " by " + p.getLong("creator"));
        }
        return out;
    }

    @Test
    void saveWritesThePeriodsOfTheYearAndDeleteRemovesThem() throws Exception {
        // The rule base fixture is loaded before the period fixture, which holds setup 401 and
        // existing periods 501 to 503.
        load("rule/base.json");
        load("rule/period.json");

        assertTrue(op("psd_scheperiodset", "save", new Object[]{401L}).isSuccess());
        // 501 updated in place, week 2 new, stale 502 removed, last year's 503 untouched
        assertEquals("[2024/1 last year - C1 by 0, 2025/1 week 1 01-01 C1 by 1, 2025/2 week 2 01-08 C1 by 1]", periods().toString());
        assertEquals("week 1", load("psd_schedule_period", 501).getString("name"));

        assertTrue(op("psd_scheperiodset", "delete", new Object[]{401L}).isSuccess());
        // Delete removes only the 2025 periods, so the 2024 period remains.
        assertEquals("[2024/1 last year - C1 by 0]", periods().toString());
    }
}
