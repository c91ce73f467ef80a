/*
 * Runs the save and enable operations of psd_autoschedule_rule over rule ids taken from the JSON
 * fixtures that data() loads before each test. It checks which ids pass and the exact validator
 * messages. A change to message text, message order or any validator's checks therefore breaks
 * these assertions.
 */
package kd.tmc.psd.business.validate.autoschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.psd.business.PsdTestBase;

/** psd_autoschedule_rule save / enable with their validators. Org A has rule AR1 enabled; AR7 (no org) is enabled. */
class AutoScheduleRuleTest extends PsdTestBase {

    @BeforeEach
    void data() throws Exception {
        load("rule/base.json");
        load("rule/autorule.json");
    }

    @Test
    void saveRefusesReversedDatesOverlapsAndIncompleteOneClickRows() {
        // Only 603 of the six ids may pass. The five messages match the five refused ids, in the
        // order the expected string lists them, with a newline between each.
        OperationResult r = op("psd_autoschedule_rule", "save", new Object[]{602L, 603L, 604L, 605L, 606L, 609L});
        assertEquals(Arrays.asList(603L), r.getSuccessPkIds());
        assertEquals("失效时间不能小于启用时间。\n"
                + "组织“Org A”启用状态的自动排程规则“A running”与“A new”存在启用期间重叠，请调整启用日期范围。\n"
                + "保存失败,开启一键自动排程时,仅支持全额100%排款或全额100%排票,请重新确认规则项【half】。\n"
                + "保存失败,排款100%时,规则项【fund only】的排款规则不允许为空。\n"
                + "保存失败,一键排程进行全额排票时仅支持选择 票据付款方式=开票付款 的排票规则,请确认。", errors(r));

        // AR8 (no org) overlaps AR7, AR11 (no org) does not
        r = op("psd_autoschedule_rule", "save", new Object[]{608L, 611L});
        assertEquals("系统中适用组织为空的规则(AR7)，有效时间存在重叠。", errors(r));
        assertEquals(Arrays.asList(611L), r.getSuccessPkIds());
    }

    @Test
    void enableRefusesExpiredAndOverlappingRules() {
        // Three of the four ids are refused with one message each, while 603 still passes, so
        // refused ids in the same call do not stop the others from being enabled.
        OperationResult r = op("psd_autoschedule_rule", "enable", new Object[]{610L, 602L, 608L, 603L});
        assertEquals(Arrays.asList(603L), r.getSuccessPkIds());
        assertEquals("失效时间小于当前时间,无法启用。\n"
                + "组织“Org A”启用状态的自动排程规则“A running”与“A new”存在启用期间重叠，请调整启用日期范围。\n"
                + "系统中适用组织为空的规则(AR7)，有效时间存在重叠。", errors(r));
        // Reads the stored flag back: the refused rule 602 stays "0" and the passed rule 603 is
        // written as "1".
        assertEquals("0", load("psd_autoschedule_rule", 602).getString("enable"));
        assertEquals("1", load("psd_autoschedule_rule", 603).getString("enable"));
    }
}
