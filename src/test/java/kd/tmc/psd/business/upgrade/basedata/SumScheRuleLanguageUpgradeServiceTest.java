/*
 * Runs the sum-schedule-rule language upgrade the way the upgrade framework calls it, then reads
 * t_psd_sumscherule_entry_l with plain SQL. Before the run, entry 7101 already has a zh_CN name
 * and entry 7102 has only an en_US one.
 */
package kd.tmc.psd.business.upgrade.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.psd.business.PsdTestBase;

/** The upgrade as the upgrade framework (and the launcher's `upgrade`) runs it. */
class SumScheRuleLanguageUpgradeServiceTest extends PsdTestBase {

    @Test
    void missingDefaultLocaleItemNamesAreInsertedAndExistingOnesKept() throws Exception {
        load("rpc/sumscherule.json");
        DB.execute("insert into t_psd_sumscherule_entry_l(fpkid,fentryid,flocaleid,fitemname) values('a1',7101,'zh_CN','租金')");
        DB.execute("insert into t_psd_sumscherule_entry_l(fpkid,fentryid,flocaleid,fitemname) values('a2',7102,'en_US','Salaries (en)')");

        // Only the third argument, tmc, is non-empty; the result reports success or carries the
        // error info.
        UpgradeResult result = new SumScheRuleLanguageUpgradeService().beforeExecuteSqlWithResult("", "", "tmc", "");
        assertTrue(result.isSuccess(), result.getErrorInfo());

        List<Map<String, Object>> rows = DB.query(
                "select fentryid, fitemname from t_psd_sumscherule_entry_l where flocaleid = 'zh_CN' order by fentryid");
        assertEquals(2, rows.size(), "no row for the entry without a name: " + rows);
        assertEquals(7101L, ((Number) rows.get(0).get("fentryid")).longValue());
        assertEquals("租金", rows.get(0).get("fitemname"), "the existing row is untouched");
        assertEquals(7102L, ((Number) rows.get(1).get("fentryid")).longValue());
        // The inserted zh_CN name differs from the en_US text, so it is not copied from the other
        // locale's row.
        assertEquals("Salaries", rows.get(1).get("fitemname"));
        // Three rows in total: the two inserted above plus the one new zh_CN row for 7102.
        assertEquals(3, DB.query("select fpkid from t_psd_sumscherule_entry_l").size());
    }
}
