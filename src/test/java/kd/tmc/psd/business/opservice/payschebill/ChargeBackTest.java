package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.psd.business.PsdTestBase;

/** Charge back (PayScheChargeBackService, then PayScheBillChargeBackDtxService through the cash module). */
class ChargeBackTest extends PsdTestBase {

    static final String S = "psd_schedulebill";

    @BeforeEach
    void data() throws Exception {
        load("pay/base.json");
        // The charge-back data is loaded on top of the shared pay data.
        load("pay/chargeback.json");
    }

    static boolean payBillExists(long id) {
        return QueryServiceHelper.exists("cas_paybill", new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    void chargeBackReturnsBillsToTheCashModule() {
        // Operation variables are passed as "key=value" strings.
        OperationResult r = op(S, "chargeback", new Object[]{1040L, 1041L, 1042L}, "backreason=wrong payee");
        assertTrue(r.isSuccess(), errors(r));
        DynamicObject b = bill(1040);
        assertEquals("yetchargeback", b.getString("schedulstatus"));
        // After a charge-back nothing is scheduled: balance and amount waiting to pay both return
        // to the applied amount.
        assertAmount(0, b, "amount");
        assertEquals(0, b.getBigDecimal("balanceamt").compareTo(b.getBigDecimal("applyamt")));
        assertEquals(0, b.getBigDecimal("waitpayamt").compareTo(b.getBigDecimal("applyamt")));
        // "chargeBack" at the cash module: the waiting pay bill's entry is taken back, so is the bill's row
        assertFalse(payBillExists(2400));
        assertTrue(b.getDynamicObjectCollection("entrys").isEmpty());
        // a difference-split bill keeps its row (the cash module took nothing back for it) but loses the pay bill id
        DynamicObject split = bill(1041);
        assertEquals("yetchargeback", split.getString("schedulstatus"));
        // Only the pay bill id is cleared. The entry id stays on the row.
        assertEquals(0L, split.getDynamicObjectCollection("entrys").get(0).getLong("e_payid"));
        assertEquals(2098L, split.getDynamicObjectCollection("entrys").get(0).getLong("e_payentryid"));
        // the batch partner, left alone, loses its batch number and is re-scheduled
        assertTrue(StringUtils.isEmpty(bill(1042).getString("batchnum")));
        DynamicObject partner = bill(1043);
        assertEquals("afreshsche", partner.getString("schedulstatus"));
        assertTrue(StringUtils.isEmpty(partner.getString("batchnum")));
        // A re-scheduled partner gets a new bill that points back to it through sourcescheduleid
        // and starts unscheduled.
        DynamicObject clone = QueryServiceHelper.queryOne(S, "id,schedulstatus",
                new QFilter[]{new QFilter("sourcescheduleid", "=", 1043L)});
        assertEquals("noschedule", clone.getString("schedulstatus"));
    }

    @Test
    void orgSettingDeleteRemovesThePayBills() {
        // Bill 1044's org is set to delete its pay bills rather than charge them back.
        assertTrue(op(S, "chargeback", new Object[]{1044L}).isSuccess());
        DynamicObject b = bill(1044);
        assertEquals("yetchargeback", b.getString("schedulstatus"));
        assertTrue(b.getDynamicObjectCollection("entrys").isEmpty());
        assertFalse(payBillExists(2440));
    }

    @Test
    void validatorRefusalsAndSkip() {
        // 1040 and 1044 use opposite org settings and cannot go in one charge-back; 1045 is
        // paying.
        String e = errors(op(S, "chargeback", new Object[]{1040L, 1044L, 1045L}));
        assertTrue(e.contains("不允许同时存在退单和删除两种配置"), e);
        assertTrue(e.contains("只有未排程和已排程状态下，才能退单"), e);
        assertEquals("paying", bill(1045).getString("schedulstatus"));
        // the workbench skips the validation
        assertTrue(op(S, "chargeback", new Object[]{1045L}, "key_isskipvalidate=true").isSuccess());
        assertEquals("yetchargeback", bill(1045).getString("schedulstatus"));
    }

    @Test
    void cashRefusalRestoresTheBill() {
        // the pay bill is no longer waiting for scheduling: the cash module refuses, the bill gets its backup back
        op(S, "chargeback", new Object[]{1046L});
        DynamicObject b = bill(1046);
        assertEquals("yetschedule", b.getString("schedulstatus"));
        assertAmount(3000, b, "amount");
        assertAmount(2000, b, "balanceamt");
        assertEquals(2460L, b.getDynamicObjectCollection("entrys").get(0).getLong("e_payid"));
        assertTrue(payBillExists(2460));
    }

    @Test
    void failedReceiveBillReleaseAfterAFailedDraftReleaseRestoresEveryBill() throws Exception {
        // 82001's draft is gone (its release fails) and its receive bill is used by another schedule (releasing it fails);
        // 82002's draft is released, then locked again when the charge-back is undone
        load("pay/chargeback-release.json");
        op(S, "chargeback", new Object[]{82001L, 82002L});
        DynamicObject b = bill(82002);
        assertEquals("yetschedule", b.getString("schedulstatus"));
        assertAmount(2000, b, "amount");
        assertAmount(1000, b, "draftamt");
        assertEquals(1, b.getDynamicObjectCollection("draftno").size());
        // An available amount of 0 shows that draft 82010 is locked again after the charge-back is
        // undone.
        assertAmount(0, load("cdm_draftbillf7", 82010), "availableamount");
        assertEquals("yetschedule", bill(82001).getString("schedulstatus"));
    }
}
