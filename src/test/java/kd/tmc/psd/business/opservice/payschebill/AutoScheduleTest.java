package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.psd.business.PsdTestBase;

/** autosche on psd_schedulebill: one-click auto-schedule by the org's auto-schedule and payment rules. */
class AutoScheduleTest extends PsdTestBase {

    @BeforeEach
    void data() throws Exception {
        load("sche/base.json");
        load("sche/autosche.json");
    }

    @Test
    void autoScheduleFillsTheBillsOfOneSourceFromTheRulesAndAuditsThem() {
        // Only 1101 is chosen; 1102 is pulled in because it shares the source pay bill.
        OperationResult r = op("psd_schedulebill", "autosche", new Object[]{1101L});
        assertTrue(r.isSuccess(), errors(r));
        DynamicObject one = bill(1101L);
        DynamicObject two = bill(1102L);
        // the org combines bills of one source pay bill: 1102 came along, both in one batch with one master
        assertEquals(one.getString("batchnum"), two.getString("batchnum"));
        assertFalse(one.getString("batchnum").isEmpty());
        // Exactly one bill of the batch is master.
        assertTrue(one.getBoolean("ismasterdata") != two.getBoolean("ismasterdata"));
        // the rule: 0.6 by fund (payment rule: its settle type and channel, the org's default account), 0.4 by draft
        // (draft rule: bank acceptance, drafts of the org picked amount first, the apply account)
        assertAmount(60, one, "amount");
        assertAmount(40, one, "draftamt");
        assertEquals(11L, one.getDynamicObject("settletype").getLong("id"));
        assertEquals(41L, one.getDynamicObject("acctbank").getLong("id"));
        assertEquals("bei", one.getString("paymentchannel"));
        assertEquals(12L, one.getDynamicObject("draftsettletype").getLong("id"));
        assertEquals("draftbook", one.getString("draftpaymethod"));
        assertEquals(94L, one.getDynamicObjectCollection("draftinfoentry").get(0).getDynamicObject("de_draftinfo").getLong("id"));
        // Draft 94 is used up completely by the 40 draft part of 1101.
        assertAmount(0, load("cdm_draftbillf7", 94L), "availableamount");
        // no draft is left for 1102: its fund part only
        assertAmount(30, two, "amount");
        assertAmount(0, two, "draftamt");
        // saved and audited: yetschedule with the checked amounts
        for (DynamicObject bill : new DynamicObject[]{one, two}) {
            assertEquals("yetschedule", bill.getString("schedulstatus"));
            assertEquals("C", bill.getString("billstatus"));
            // After audit, the check and unpaid amounts equal the scheduled amounts.
            assertEquals(0, bill.getBigDecimal("amount").compareTo(bill.getBigDecimal("checkamt")));
            assertEquals(0, bill.getBigDecimal("amount").compareTo(bill.getBigDecimal("nopayamt")));
            assertEquals(0, bill.getBigDecimal("draftamt").compareTo(bill.getBigDecimal("draftnopayamt")));
        }
        // checktotalamt is 60 fund plus 40 draft.
        assertAmount(100, one, "checktotalamt");
    }

    @Test
    void aDraftWithoutExpiryDateIsPickedAsOneDueToday() throws Exception {
        // 83001: as large as draft 94 and with no expiry date, which the draft filter takes for today: picked first
        load("sche/nodatedraft.json");
        OperationResult r = op("psd_schedulebill", "autosche", new Object[]{1101L});
        assertTrue(r.isSuccess(), errors(r));
        DynamicObject one = bill(1101L);
        assertAmount(40, one, "draftamt");
        assertEquals(83001L, one.getDynamicObjectCollection("draftinfoentry").get(0).getDynamicObject("de_draftinfo").getLong("id"));
    }

    @Test
    void ruleFilterComparesNumericTextAsNumbers() {
        // "1001" > '900' as numbers, not as text
        DynamicObject rule = load("psd_autoschedule_rule", 72L);
        // The second rule entry now filters on institutioncode. The comparison is numeric because
        // both sides parse as numbers.
        rule.getDynamicObjectCollection("entryentity").get(1).set("e_datafilterdesc_real_TAG", "{\"expression\": \"institutioncode > '900'\"}");
        DynamicObject one = bill(1101L);
        DynamicObject two = bill(1102L);
        one.set("institutioncode", "1001");
        two.set("institutioncode", "1001");
        SaveServiceHelper.save(new DynamicObject[]{rule, one, two});
        OperationResult r = op("psd_schedulebill", "autosche", new Object[]{1101L});
        assertTrue(r.isSuccess(), errors(r));
        // The full 60 fund part shows the filtered rule entry still applied.
        assertAmount(60, bill(1101L), "amount");
    }

    @Test
    void autoScheduleOfABillWhoseDraftAccountIsNotFound() {
        // the draft rule pays drafts from the apply account, which is no longer there
        DynamicObject bill = bill(1101L);
        bill.set("applyacctbank", 81041L);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        OperationResult r = op("psd_schedulebill", "autosche", new Object[]{1101L});
        // A missing draft account does not fail the operation; the bill is still scheduled.
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("yetschedule", bill(1101L).getString("schedulstatus"));
    }

    @Test
    void autoScheduleReportsBillsItCannotScheduleAndLeavesThem() {
        // org 200 has no auto-schedule rule
        OperationResult r = op("psd_schedulebill", "autosche", new Object[]{1103L});
        assertTrue(errors(r).contains("没有启用状态或启用时间内的自动排程规则"), errors(r));
        assertEquals("noschedule", bill(1103L).getString("schedulstatus"));
        // the account the rule picks does not take the currency: refused by the check, nothing saved
        DynamicObject acct = load("bd_accountbanks", 41L);
        acct.getDynamicObjectCollection("currency").clear();
        // The account now holds only currency 2.
        acct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", 2L);
        SaveServiceHelper.save(new DynamicObject[]{acct});
        r = op("psd_schedulebill", "autosche", new Object[]{1101L});
        assertTrue(errors(r).contains("排款付款账户不支持所选的付款币种"), errors(r));
        DynamicObject bill = bill(1101L);
        assertEquals("noschedule", bill.getString("schedulstatus"));
        assertAmount(0, bill, "amount");
    }
}
