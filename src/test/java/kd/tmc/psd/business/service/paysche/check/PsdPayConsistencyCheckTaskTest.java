/*
 * Runs the pay consistency data-check task against loaded JSON fixtures and reads back the records
 * it writes to bd_datacheckrecord. Each test loads the base data first, may then add inconsistent
 * rows or edit tables directly with SQL, and then calls runCheck. runCheck executes the task with
 * an empty parameter map and queries every record. The tests assert on the number of records and
 * on the text of checkresult_tag.
 */
package kd.tmc.psd.business.service.paysche.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.psd.business.PsdTestBase;
import kd.tmc.psd.business.task.PsdDataCheckTask;

/**
 * The pay consistency check as the data-check runner task starts it (plugin of task psd_consistency_data_check).
 * Base data: consistent bills 1051 (pay bill row) and 1061 (row waiting for scheduling), and two bills the check
 * skips although their pay bill is missing: 1071 (already paid) and 1081 (frozen).
 */
class PsdPayConsistencyCheckTaskTest extends PsdTestBase {

    @BeforeEach
    void data() throws Exception {
        load("rpc/datacheck.json");
    }

    private static DynamicObjectCollection runCheck() {
        // The task gets the current request context and no parameters, and its results can only be
        // seen through the records it saves, so the query has to come after execute.
        new PsdDataCheckTask().execute(RequestContext.get(), new HashMap<String, Object>());
        return QueryServiceHelper.query("bd_datacheckrecord", "datachecktaskno,appid,ispass,checkresult_tag", null);
    }

    @Test
    void inconsistentEntriesAreRecorded() throws Exception {
        load("rpc/datacheck-bad.json");
        DynamicObjectCollection records = runCheck();
        // A run with inconsistencies writes a single record that holds all of them, so the bad
        // fixture gives exactly one row whose tag names both faulty bills.
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        assertEquals("psd_consistency_data_check", record.getString("datachecktaskno"));
        assertEquals("psd", record.getString("appid"));
        assertEquals("0", record.getString("ispass"));
        String result = record.getString("checkresult_tag");
        assertTrue(result.contains("PSB-1091") && result.contains("2059"), result);
        assertTrue(result.contains("PSB-1093") && result.contains("FK-2051") && result.contains("非待排程付款单"), result);
        assertTrue(!result.contains("PSB-105") && !result.contains("PSB-106"), result);
    }

    @Test
    void aMissingPayBillIsRecorded() {
        // Moving bill 1071 from paid to paying means the check no longer skips it, so its missing
        // pay bill 2099 now appears in the result.
        DB.execute("update t_psd_schedulebill set fschedulstatus = 'paying' where fid = 1071");
        String result = runCheck().get(0).getString("checkresult_tag");
        assertTrue(result.contains("PSB-1071") && result.contains("2099") && result.contains("付款单不存在"), result);
    }

    @Test
    void consistentDataPassesAndNothingRunsAfterTheStopHour() throws Exception {
        assertEquals(0, runCheck().size(), "consistent: nothing recorded");

        load("rpc/datacheck-bad.json");
        // A stop hour of 0 puts every run after the stop time, so even the inconsistent data
        // produces no record.
        DB.execute("update t_bd_checkdata_parameter set fstoptime = 0");
        assertEquals(0, runCheck().size(), "past the stop hour nothing is checked");
    }
}
