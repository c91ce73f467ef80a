/*
 * Loads base, period and task fixtures and creates this year's periods. Each test then runs a
 * scheduled task directly with the current request context and an empty parameter map, and reads
 * back fields of the schedule bills the task changed.
 */
package kd.tmc.psd.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.psd.business.PsdTestBase;
import kd.tmc.psd.business.opservice.payschebill.TransNextTest;

/** The scheduled tasks of psd_schedulebill, run as the scheduler runs them. */
class TasksTest extends PsdTestBase {

    static final String S = "psd_schedulebill";

    @BeforeEach
    void data() throws Exception {
        load("pay/base.json");
        load("pay/period.json");
        load("pay/tasks.json");
        // Periods are created for the current year so that the transfer task has a current period
        // to move overdue bills into.
        TransNextTest.periodsOfThisYear();
    }

    @Test
    void transNextTaskMovesOverdueBillsToTheCurrentPeriod() {
        new TransNextTask().execute(RequestContext.get(), new HashMap<>());
        DynamicObject moved = bill(1074);
        assertEquals("tonext", moved.getString("schedulstatus"));
        // The move links the bills both ways: 1074's nextscheduleid points at a new bill whose
        // prescheduleid points back at 1074.
        assertEquals(1074L, bill(moved.getLong("nextscheduleid")).getLong("prescheduleid"));
        // a difference split stays where it is
        assertEquals(0L, bill(1075).getLong("nextscheduleid"));
        assertEquals("noschedule", bill(1075).getString("schedulstatus"));
    }

    @Test
    void fixTasksPickTimedOutPaymentsAndFailedOnesUnderTheRetryCount() {
        // WaitStatusFixTask runs first and changes payrespstatus for the timed-out 1070 while 1071
        // keeps waitresp. PayStatusFixTask then raises fixcnt for a failed bill under the retry
        // count (1072 goes to 1) and leaves 1073 at 5.
        new WaitStatusFixTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("unknownerr", bill(1070).getString("payrespstatus"));
        assertEquals("waitresp", bill(1071).getString("payrespstatus"));
        new PayStatusFixTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(1, bill(1072).getInt("fixcnt"));
        assertEquals(5, bill(1073).getInt("fixcnt"));
    }

    @Test
    void diffSplitTaskSplitsAndSaves() {
        new DiffSplitTask().execute(RequestContext.get(), new HashMap<>());
        // A split-off bill records its source in splitid, so finding one proves that 1076 was
        // split and saved.
        assertTrue(QueryServiceHelper.exists(S, new QFilter[]{new QFilter("splitid", "=", 1076L)}));
        // frozen: not selected
        assertFalse(QueryServiceHelper.exists(S, new QFilter[]{new QFilter("splitid", "=", 1077L)}));
    }
}
