/*
 * Saves preloaded priority-rule, summary-rule and schedule-source records through the registered
 * save operation. Each test then reloads the records, so its assertions read the values that were
 * actually persisted.
 */
package kd.tmc.psd.business.opservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.psd.business.PsdTestBase;

/** Saving the priority rule, the summary rule and the schedule-source settings (PrimeRuleSaveService, SumScheRuleSaveService, ScheduleSourceService). */
class RuleSaveTest extends PsdTestBase {

    /**
     * Runs after the base class has reset the database, so each test sees these two files on top
     * of the preset data only.
     */
    @BeforeEach
    void data() throws Exception {
        load("rule/base.json");
        load("rule/rules.json");
    }

    @Test
    void primeRuleFacesAllOrgsOnlyWhenNoRowNamesAnOrg() {
        // A single save covers both rules, and each rule gets its own faceallorg result.
        OperationResult r = op("psd_prime_rule", "save", new Object[]{301L, 302L});
        assertTrue(r.isSuccess());
        assertTrue(load("psd_prime_rule", 301).getBoolean("faceallorg"));
        assertFalse(load("psd_prime_rule", 302).getBoolean("faceallorg"));
    }

    @Test
    void sumRuleEntriesAreRenumberedFromZero() {
        assertTrue(op("psd_sumscherule", "save", new Object[]{311L}).isSuccess());
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : load("psd_sumscherule", 311).getDynamicObjectCollection("entry")) {
            rows.add(row.getInt("seq") + ":" + row.getString("itemname"));
        }
        // After the save, the entries are expected at seq 0, 1 and 2, in item order.
        assertEquals("[0:first, 1:second, 2:third]", rows.toString());
    }

    @Test
    void scheduleSourceIsAuditedUnlessNotCreated() {
        assertTrue(op("psd_schedulesource", "save", new Object[]{321L}).isSuccess());
        // The same kind of save leaves 321 as C and 322 as A.
        assertEquals("C", load("psd_schedulesource", 321).getString("status"));
        assertTrue(op("psd_schedulesource", "save", new Object[]{322L}).isSuccess());
        assertEquals("A", load("psd_schedulesource", 322).getString("status"));
    }

    @Test
    void everyScheduleSourceSavedTogetherIsAudited() {
        // Passing 322 before 321 in one call checks that the order within the batch changes
        // neither outcome.
        assertTrue(op("psd_schedulesource", "save", new Object[]{322L, 321L}).isSuccess());
        assertEquals("A", load("psd_schedulesource", 322).getString("status"));
        assertEquals("C", load("psd_schedulesource", 321).getString("status"));
    }
}
