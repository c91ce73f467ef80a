/*
 * Tests the startsche and autostartsche operations on psd_schedulebill, run against fixture data
 * loaded fresh for each test. A successful start creates one psd_schedealbill for an org's bills.
 * Each linked bill then points back to it through schedealid and carries the processor's bill
 * number in scheduleeditnum. The tests also check refusals: mixed orgs, mixed periods, a closed
 * period, a frozen bill, an unaudited bill, and an org that already has an unaudited processor.
 * They also show how the org's on-time parameter switches the processor between a schedule period
 * and the bills' own expect dates.
 */
package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.psd.business.PsdTestBase;

/** startsche and autostartsche on psd_schedulebill: a processor bill (psd_schedealbill) per org, the bills linked to it. */
class StartScheduleTest extends PsdTestBase {

    @BeforeEach
    void data() throws Exception {
        // The shared base fixture is loaded before the scenario file, so the scenario's bills can
        // be added on top of it.
        load("sche/base.json");
        load("sche/startsche.json");
    }

    private static DynamicObject[] processors() {
        // No filter is passed, so every processor bill in the data is returned, and a length check
        // counts all processors, not just those of one org.
        return BusinessDataServiceHelper.load("psd_schedealbill", "billno,company,scheduleperiod,startdate,enddate,billstatus", null);
    }

    @Test
    void startScheduleMakesOneProcessorOfThePeriodAndLinksTheBills() {
        // Bills 1001 and 1002 belong to one org and one period, so a single processor is expected
        // for both.
        OperationResult r = op("psd_schedulebill", "startsche", new Object[]{1001L, 1002L});
        assertTrue(r.isSuccess(), errors(r));
        DynamicObject[] procs = processors();
        assertEquals(1, procs.length);
        DynamicObject proc = procs[0];
        // Period 62 is the period the processor is expected to be tied to when the org schedules
        // on time.
        assertEquals(62L, proc.getDynamicObject("scheduleperiod").getLong("id"));
        assertEquals("A", proc.getString("billstatus"));
        for (long id : new long[]{1001L, 1002L}) {
            DynamicObject bill = bill(id);
            assertEquals("scheduling", bill.getString("schedulstatus"));
            // schedealid holds the processor's primary key, and scheduleeditnum copies its bill
            // number, so both must match the one processor found above.
            assertEquals(proc.getPkValue(), bill.getLong("schedealid"));
            assertEquals(proc.getString("billno"), bill.getString("scheduleeditnum"));
        }
        // the org now has an unaudited processor of a period: the next start is refused and nothing changes
        r = op("psd_schedulebill", "startsche", new Object[]{1006L});
        // The refused start must leave the processor count at 1 and bill 1006 unlinked.
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("未完成审批的排程处理记录"), errors(r));
        assertEquals(1, processors().length);
        assertEquals("noschedule", bill(1006L).getString("schedulstatus"));
    }

    @Test
    void startScheduleRefusesMixedOrgsAClosedPeriodOrAFrozenBill() {
        // Each case pairs comma-separated bill ids with a fragment of the expected error text. The
        // cases are 1001 with 1003 (different orgs), 1004 alone (a closed period), 1001 with 1004
        // (different periods), and 1005 (a frozen bill).
        String[][] cases = {{"1001,1003", "不能跨组织排程"}, {"1004", "排程期间必须是当前期间或当前期间之后的期间"},
                {"1001,1004", "不能跨期间排程"}, {"1005", "已冻结"}};
        for (String[] c : cases) {
            // The ids are parsed into Long primary keys, because the operation is given Long
            // values elsewhere in these tests.
            String[] ids = c[0].split(",");
            Object[] pks = new Object[ids.length];
            for (int i = 0; i < ids.length; i++) {
                pks[i] = Long.valueOf(ids[i]);
            }
            OperationResult r = op("psd_schedulebill", "startsche", pks);
            assertFalse(r.isSuccess(), c[0]);
            assertTrue(errors(r).contains(c[1]), c[0] + ": " + errors(r));
        }
        // After all four refusals no processor exists, and 1001 stays noschedule even though it
        // appears in two refused cases.
        assertEquals(0, processors().length);
        assertEquals("noschedule", bill(1001L).getString("schedulstatus"));
    }

    @Test
    void startScheduleWithoutOnTimeScheduleUsesTheBillsDates() {
        // Org 100's application parameter is switched to "false" and saved, which turns off
        // on-time scheduling for that org before the start runs.
        DynamicObject param = BusinessDataServiceHelper.load("bos_appparameter", "paramvalue", new QFilter[]{new QFilter("org", "=", 100L)})[0];
        param.set("paramvalue", "false");
        SaveServiceHelper.save(new DynamicObject[]{param});
        // without on-time scheduling no period is checked: a past expect date is allowed
        OperationResult r = op("psd_schedulebill", "startsche", new Object[]{1004L, 1002L});
        assertTrue(r.isSuccess(), errors(r));
        DynamicObject proc = processors()[0];
        // With no period, the range comes from the bills: startdate is 1004's expect date and
        // enddate is 1002's.
        assertEquals(null, proc.getDynamicObject("scheduleperiod"));
        assertEquals(bill(1004L).getDate("expectdate"), proc.getDate("startdate"));
        assertEquals(bill(1002L).getDate("expectdate"), proc.getDate("enddate"));
        assertEquals("scheduling", bill(1004L).getString("schedulstatus"));
    }

    @Test
    void autoStartMakesAProcessorPerOrgByPeriodOrByDates() {
        // The call mixes orgs and includes the unaudited 1007, so one refused bill does not stop
        // processors being made for the others.
        OperationResult r = op("psd_schedulebill", "autostartsche", new Object[]{1001L, 1002L, 1003L, 1004L, 1007L});
        // 1007 is not audited: refused by the validator
        assertTrue(errors(r).contains("单据状态不是已审核"), errors(r));
        DynamicObject byPeriod = null;
        DynamicObject byDates = null;
        for (DynamicObject p : processors()) {
            // Company 100 schedules by period; any processor of another company is taken as the
            // date-based one for org 200.
            if (p.getDynamicObject("company").getLong("id") == 100L) {
                byPeriod = p;
            } else {
                byDates = p;
            }
        }
        // org 100 schedules on time: the current period, with every audited noschedule bill of it, 1006 too (1004 lies in a past period)
        assertEquals(62L, byPeriod.getDynamicObject("scheduleperiod").getLong("id"));
        assertEquals(byPeriod.getPkValue(), bill(1001L).getLong("schedealid"));
        assertEquals(byPeriod.getPkValue(), bill(1002L).getLong("schedealid"));
        assertEquals(byPeriod.getPkValue(), bill(1006L).getLong("schedealid"));
        // 1004 lies in a past period, so it is left out and stays noschedule.
        assertEquals("noschedule", bill(1004L).getString("schedulstatus"));
        // org 200 has no ontimesche parameter: by the start and end dates of its bills
        assertEquals(null, byDates.getDynamicObject("scheduleperiod"));
        assertEquals(byDates.getPkValue(), bill(1003L).getLong("schedealid"));
        // The unaudited 1007 is refused and stays unlinked.
        assertEquals("noschedule", bill(1007L).getString("schedulstatus"));
    }
}
