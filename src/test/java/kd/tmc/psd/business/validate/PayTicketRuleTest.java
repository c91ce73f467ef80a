/*
 * Loads rule fixtures, then saves several records of the payment rule, the ticket rule or the
 * default account entity in one operation through op. It checks which primary key succeeded and
 * the error text for the refused records.
 */
package kd.tmc.psd.business.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.psd.business.PsdTestBase;

/** Saving the fund-fill rule, the draft-fill rule and the default accounts: each save keeps the valid record and refuses the others. */
class PayTicketRuleTest extends PsdTestBase {

    @BeforeEach
    void data() throws Exception {
        load("rule/base.json");
        load("rule/payrule.json");
    }

    private static void assertSaved(OperationResult r, long savedId, String errors) {
        // Exactly one key must succeed, and the expected error text gives the refused records'
        // messages separated by newlines.
        assertEquals(Arrays.asList(savedId), r.getSuccessPkIds());
        assertEquals(errors, errors(r));
    }

    @Test
    void paymentRuleOneEnabledPerOrg() {
        // 702 and 703 are saved together; only 703 passes, and 702 is refused because its org
        // already has an enabled rule.
        assertSaved(op("psd_payment_rule", "save", new Object[]{702L, 703L}), 703L, "组织“Org A”已存在可用状态的排票规则，请检查。");
    }

    @Test
    void ticketRuleBookingDatesInOrderAndAccountWhenRedefined() {
        assertSaved(op("psd_queueticket_rule", "save", new Object[]{801L, 802L, 803L}), 803L,
                "票据到期截止区间应晚于票据到期开始区间。\n请按要求填写“账户默认取值”。");
    }

    @Test
    void defaultAccountsNeedOrgAndNoDuplicateRows() {
        assertSaved(op("psd_defaultaccount", "save", new Object[]{901L, 902L, 903L}), 901L,
                "影响因素组织不可取消。\n第3行与第1行条件重复，请修改。请确保账户映射条件不重复。");
    }
}
