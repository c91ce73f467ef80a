/*
 * Drives the payment-schedule workbench handlers the way the form does, then checks what they show
 * and keep: cards, rows, amounts, statuses, draft locks and error messages. Each test starts from
 * WorkbenchData.reset and a fresh RecordingView with a random page id, saves its own bills and
 * rules, and opens a PayScheProcessorHandler on the processor bill, which is loaded before any row
 * is read. Actions go through that handler, or through split, combine or combine-sum objects built
 * from its rows. Results are read both from the handler's rows, via row and sumOf, and from what
 * the view recorded; messages are matched by PSB- bill numbers.
 */
package kd.tmc.psd.business.service.paysche;

import static kd.tmc.psd.business.service.paysche.WorkbenchData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.psd.business.PsdTestBase;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.psd.business.service.paysche.autosche.bill.DraftBillLockCache;
import kd.tmc.psd.business.service.paysche.controller.PayScheCombineHandler;
import kd.tmc.psd.business.service.paysche.controller.PayScheProcessorHandler;
import kd.tmc.psd.business.service.paysche.controller.PayScheSplitHandler;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheCombineSumData;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSplitSumData;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSumData;
import kd.tmc.psd.business.service.paysche.service.impl.CombineSumScheService;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumScheInfo;
import kd.tmc.psd.common.enums.PsdCombineModeEnum;
import kd.tmc.psd.common.untils.StringUtils;

/** The workbench form's jobs (C1-C10), called the way the form calls them: a handler with the form's view. */
public class WorkbenchHandlerTest extends PsdTestBase {
    /**
     * Made fresh in setUp, so messages, rows and cards recorded by one test never reach another.
     */
    private RecordingView<PayScheSumData> view;

    @BeforeEach
    void setUp() {
        // Saves the org and its base data again for each test; bills and rules are saved inside
        // the tests themselves.
        WorkbenchData.reset();
        // A random page id per test keeps page-keyed draft locks apart between tests; those locks
        // are read back through DraftBillLockCache with this id.
        view = new RecordingView<>(UUID.randomUUID().toString(), ORG);
    }

    private PayScheProcessorHandler open() {
        // Loading right after construction fills the handler's row and card lists, which row and
        // sumOf search.
        PayScheProcessorHandler handler = new PayScheProcessorHandler(view, PROCESSOR);
        handler.loadProcessor();
        return handler;
    }

    private static PayScheCalcModel row(PayScheProcessorHandler handler, long id) {
        // Rows flagged as archive mergers stand for a combined batch and are skipped, so the
        // bill's own row is returned. Returns null when no row has the id.
        for (PayScheCalcModel m : handler.getAllScheDataList()) {
            if (m.getScheId() == id && !m.isArchiveMerger()) {
                return m;
            }
        }
        return null;
    }

    private static long sumOf(PayScheProcessorHandler handler, long id) {
        // Throws NullPointerException when the bill has no row, which fails the calling test at
        // once.
        return row(handler, id).getSummaryId();
    }

    private static boolean mentions(List<String> messages, String text) {
        // A substring check: a message counts if it names the bill number anywhere, for example
        // PSB-9302 inside a longer error text.
        return messages.stream().anyMatch(m -> m.contains(text));
    }

    /** Payment rule: transfer settle type, the org's default pay account, bank-enterprise channel. */
    private static long paymentRule() {
        // Uses the transfer settle type and the default payment account. That account resolves to
        // BANK_ACCT, the org's account saved with isdefaultpay true.
        return save("psd_payment_rule", 9201L, "number", "PR", "name", "Pay", "org", ORG, "enable", "1",
                "selectsettletype", "redefinesettle", "defaultsettletype", ST_TRANSFER,
                "selectpaymentacc", "defaultpaymentacc", "paymentchannel", "bei");
    }

    /** Draft rule: endorse bank drafts of the org, and one 60 draft bill that can be endorsed (a 500 one is too big). */
    private static long draftRule() {
        // The bill type's multi-basedata settlement types hold ST_BANKDRAFT, which ties drafts of
        // this type to the rule's bank-draft settle type below.
        long billType = save("cdm_billtype", 9211L, "number", "BT", "name", "Bank acceptance", "settlementtype", "5",
                "settlementtypebd", new long[]{ST_BANKDRAFT});
        // Each pair is a draft id and its amount: 9221 with 60 and 9222 with 500. Against a 100
        // bill only the 60 draft fits.
        for (long[] d : new long[][]{{9221L, 60}, {9222L, 500}}) {
            // the stand-in keeps the platform's two draft views (cdm_draftbillf7, cdm_payandrecdraft_f7) apart
            save("cdm_payandrecdraft_f7", d[0], "billno", "D" + d[0], "amount", new BigDecimal(d[1]),
                    "availableamount", new BigDecimal(d[1]), "rptype", "receivebill", "currency", CNY);
            save("cdm_draftbillf7", d[0], "billno", "D" + d[0], "draftbillno", "D" + d[0], "amount", new BigDecimal(d[1]),
                    "availableamount", new BigDecimal(d[1]), "company", ORG, "istransfer", true, "rptype", "receivebill",
                    "billstatus", "C", "draftbillstatus", "registered", "currency", CNY, "draftbilltype", billType,
                    "draftbillexpiredate", day(90));
        }
        return save("psd_queueticket_rule", 9202L, "number", "QR", "name", "Drafts", "org", ORG, "enable", "1",
                "selectsettletype", "redefinesettle", "defaultsettletype", ST_BANKDRAFT, "billpaytype", "draftbook",
                "paymentchannel", "bei", "draftaccounttype", "payment", "primerule", "amount", "balancerule", "ignore");
    }

    /** Auto-schedule rule of the org with one row (no data filter): shares of fund and draft, and the rules. */
    private static void autoRule(String fundShare, Long fundRule, String draftShare, Long draftRule) {
        // Saves one org entry and one rule row. The shares are parsed as BigDecimal, and a rule id
        // is null where its share is "0", as the tests pass it.
        save("psd_autoschedule_rule", 9200L, "number", "AR", "name", "Auto", "enable", "1", "status", "C",
                "enabledate", day(-30), "expireddate", day(365),
                "orgentryentity", Collections.singletonList(new Object[]{"org", ORG}),
                "entryentity", Collections.singletonList(new Object[]{"e_rulename", "all", "scheradio", new BigDecimal(fundShare),
                        "schedraftradio", new BigDecimal(draftShare), "rowchengtrule", fundRule, "rowticketrule", draftRule}));
    }

    @Test
    void openShowsSummaryCardsPerPayTypeAndTheirRows() {
        // Two Goods bills, one of them negative, and one Services bill with 10 already scheduled
        // give two cards.
        newBill(9301L, PAYTYPE_A, "100");
        newBill(9302L, PAYTYPE_A, "-40");
        newBill(9303L, PAYTYPE_B, "30", "amount", new BigDecimal("10"));
        PayScheProcessorHandler handler = new PayScheProcessorHandler(view, PROCESSOR);

        // loadProcessor returns the processor's dimension, which is pay type here.
        assertEquals("paytype", handler.loadProcessor());

        assertEquals(2, view.summaries.size());
        PayScheSumData goods = view.summaries.get(sumOf(handler, 9301L));
        assertEquals("Goods", goods.getDimName());
        // The Goods card sums both rows: 100 + (-40) = 60, split into 100 positive and -40
        // negative.
        assertAmount("60", goods.getApplyAmt());
        assertAmount("100", goods.getPositiveApplyAmt());
        assertAmount("-40", goods.getNegateApplyAmt());
        PayScheSumData services = view.summaries.get(sumOf(handler, 9303L));
        // Services has 10 of 30 scheduled, so its balance is 30 - 10 = 20 and 10 / 30 is shown as
        // 33%.
        assertAmount("10", services.getScheAmt());
        assertAmount("20", services.getScheBalance());
        assertEquals("33%", services.getPercent());

        handler.loadScheDataList(goods.getSummaryId());
        // Loading a card's rows shows only that card's bills, in the order they were saved, since
        // the view keeps insertion order.
        assertEquals(new ArrayList<>(Arrays.asList(9301L, 9302L)), new ArrayList<>(view.rows.keySet()));
        assertAmount("100", view.rows.get(9301L).getScheBalance());
        // the card's apply amount only counts positive rows still being scheduled
        assertAmount("100", handler.getSumScheData(goods.getSummaryId()).getApplyAmt());
    }

    @Test
    void autoScheduleFillsFundsByTheRuleAndRejectsFrozenRows() {
        // Full fund share with the payment rule and no draft share.
        autoRule("1", paymentRule(), "0", null);
        newBill(9301L, PAYTYPE_A, "100");
        // The second bill is frozen, so scheduling must reject it.
        newBill(9302L, PAYTYPE_A, "40", "freezestatus", "1");
        PayScheProcessorHandler handler = open();
        long sumId = sumOf(handler, 9301L);
        handler.loadScheDataList(sumId);

        handler.autoSchedule();

        // view.rows holds the card loaded above, so the scheduled row is read from what the view
        // was shown.
        PayScheCalcModel scheduled = view.rows.get(9301L);
        // The whole 100 is scheduled, leaving 100 - 100 = 0. Settle type, account and channel come
        // from the payment rule.
        assertAmount("100", scheduled.getScheAmt());
        assertAmount("0", scheduled.getScheBalance());
        assertEquals(Long.valueOf(ST_TRANSFER), scheduled.getSettleTypeId());
        assertEquals("bd_accountbanks", scheduled.getAcctBankType());
        assertEquals(Long.valueOf(BANK_ACCT), scheduled.getAcctBankId());
        assertEquals("bei", scheduled.getPayChannel());
        assertAmount("100", view.summaries.get(sumId).getScheAmt());
        // The frozen 40 bill gets nothing, and its bill number PSB-9302 appears in an error.
        assertAmount("0", row(handler, 9302L).getScheAmt());
        assertTrue(mentions(view.errors, "PSB-9302"), view.errors.toString());
    }

    @Test
    void autoScheduleEndorsesADraftThatFitsAndLocksItForThePage() {
        // Only a draft share this time, drawing on draftRule's drafts of 60 and 500.
        autoRule("0", null, "1", draftRule());
        newBill(9301L, PAYTYPE_A, "100");
        PayScheProcessorHandler handler = open();

        handler.autoSchedule();

        PayScheCalcModel scheduled = row(handler, 9301L);
        // The 60 draft fits the 100 bill and is taken; the 500 one does not fit.
        assertEquals(Collections.singletonList(9221L), scheduled.getDraftBillIds());
        assertAmount("60", scheduled.getDraftBillAmt());
        assertEquals("draftbook", scheduled.getDraftPayMethod());
        // The taken draft is locked under this view's page id, read back through a new cache
        // object for the same page.
        assertEquals(Collections.singleton(9221L), new DraftBillLockCache(view.getPageId()).getLockedBillIdSet());
    }

    @Test
    void summarySchedulingAddsRuleRowsAndSharesTheTotalByPriority() {
        autoRule("1", paymentRule(), "0", null);
        // A prime rule that orders rows by apply date, used by the sum rule's single Goods entry
        // below.
        long prime = save("psd_prime_rule", 9230L, "number", "PR", "name", "Oldest first", "enable", "1",
                "e_entry", Collections.singletonList(new Object[]{"e_effectelement", "applydate"}));
        // The entry's condition value joins the currency id and the pay type id with a colon, and
        // the entry takes the whole pay ratio.
        save("psd_sumscherule", 9231L, "number", "SR", "name", "Sum", "company", ORG, "enable", "1", "status", "C",
                "effecttime", day(-1), "dimension", "paytype", "entry", Collections.singletonList(new Object[]{
                        "itemname", "Goods first", "edimension", "paytype", "condition_val", CNY + ":" + PAYTYPE_A,
                        "payratio", BigDecimal.ONE, "primerule", prime}));
        newBill(9301L, PAYTYPE_A, "100", "applydate", day(-1));
        // 9302 was applied nine days ago and 9301 one day ago, so 9302 is older.
        newBill(9302L, PAYTYPE_A, "100", "applydate", day(-9));
        newBill(9303L, PAYTYPE_B, "30");
        PayScheProcessorHandler handler = open();
        long sumId = sumOf(handler, 9301L);

        assertTrue(handler.isSumSche());
        assertEquals("Goods first", view.summaries.get(sumId).getDimName());
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(9231L, "psd_sumscherule");
        assertEquals(2, rule.getDynamicObjectCollection("entry").size(), "the services card is added to the rule");

        SumScheInfo info = handler.getSumScheInfo(sumId, "paytype");
        // 150 of funds to hand out and no bills.
        info.setFundTotalAmt(new BigDecimal("150"));
        info.setBillTotalAmt(BigDecimal.ZERO);
        handler.sumSchedule(sumId, info);

        // Oldest first: 9302 takes its full 100 and 9301 gets the remaining 150 - 100 = 50. The
        // Services bill lies outside this card and gets 0.
        assertAmount("100", row(handler, 9302L).getScheAmt());
        assertAmount("50", row(handler, 9301L).getScheAmt());
        assertAmount("0", row(handler, 9303L).getScheAmt());
        assertAmount("150", view.summaries.get(sumId).getScheAmt());
    }

    @Test
    void batchFillOfFundsAndDraftsKeepsToSchedulingRowsOfTheSameCurrency() {
        // No auto-schedule rule is saved here; the fill calls take the rule ids directly.
        long payRule = paymentRule();
        long ticketRule = draftRule();
        newBill(9301L, PAYTYPE_A, "100");
        newBill(9302L, PAYTYPE_A, "60");
        // 9303 has already moved to the next period, and 9304 is a Services bill paid in USD while
        // draftRule's drafts are in CNY.
        newBill(9303L, PAYTYPE_A, "80", "schedulstatus", "tonext");
        newBill(9304L, PAYTYPE_B, "50", "paycurrency", USD);
        PayScheProcessorHandler handler = open();
        long sumId = sumOf(handler, 9301L);

        // 9303 is passed along with 9301 so that the non-scheduling row is refused.
        handler.autoFillPayInfo(payRule, sumId, Arrays.asList(9301L, 9303L));
        handler.autoFillTradeBillInfo(ticketRule, sumId, Collections.singletonList(9302L));
        // 9304 sits on the Services card, so that card's id is passed.
        handler.autoFillTradeBillInfo(ticketRule, sumOf(handler, 9304L), Collections.singletonList(9304L));

        assertAmount("100", row(handler, 9301L).getScheAmt());
        assertEquals(Long.valueOf(BANK_ACCT), row(handler, 9301L).getAcctBankId());
        assertAmount("0", row(handler, 9303L).getScheAmt());
        assertTrue(mentions(view.errors, "PSB-9303"), view.errors.toString());
        // 9302's 60 is met exactly by the 60 draft.
        assertEquals(Collections.singletonList(9221L), row(handler, 9302L).getDraftBillIds());
        assertAmount("60", row(handler, 9302L).getDraftBillAmt());
        // No CNY draft is given to the USD row, whether its list stays null or empty.
        assertTrue(row(handler, 9304L).getDraftBillIds() == null || row(handler, 9304L).getDraftBillIds().isEmpty());
        assertTrue(mentions(view.errors, "PSB-9304"), view.errors.toString());
    }

    @Test
    void refusePayAndCancelItOnlyForRowsWithoutAmounts() {
        // 9302 already has 20 scheduled.
        newBill(9301L, PAYTYPE_A, "100");
        newBill(9302L, PAYTYPE_A, "50", "amount", new BigDecimal("20"));
        PayScheProcessorHandler handler = open();
        long sumId = sumOf(handler, 9301L);

        // Refusing pay turns the row without amounts to yetchargeback. The row with 20 scheduled
        // stays scheduling and is named in an error.
        handler.refusePay(sumId, Arrays.asList(9301L, 9302L));
        assertEquals("yetchargeback", row(handler, 9301L).getScheStatus());
        assertEquals("scheduling", row(handler, 9302L).getScheStatus());
        assertTrue(mentions(view.errors, "PSB-9302"), view.errors.toString());
        // The card's apply amount drops the refused 100 and keeps 9302's 50.
        assertAmount("50", view.summaries.get(sumId).getApplyAmt());

        handler.cancelRefusePay(sumId, Collections.singletonList(9301L));
        assertEquals("scheduling", row(handler, 9301L).getScheStatus());
        // Cancelling brings 9301 back, giving 100 + 50 = 150.
        assertAmount("150", view.summaries.get(sumId).getApplyAmt());
    }

    @Test
    void transferToTheNextPeriodAndCancelIt() {
        newBill(9301L, PAYTYPE_A, "100");
        PayScheProcessorHandler handler = open();
        long sumId = sumOf(handler, 9301L);

        handler.transToNextPeriod(sumId, Collections.singletonList(9301L));
        assertEquals("tonext", row(handler, 9301L).getScheStatus());
        // A row moved to the next period no longer counts in the card's apply amount, which falls
        // from 100 to 0.
        assertAmount("0", view.summaries.get(sumId).getApplyAmt());
        assertTrue(view.errors.isEmpty(), view.errors.toString());

        handler.cancelTrans(sumId, Collections.singletonList(9301L));
        assertEquals("scheduling", row(handler, 9301L).getScheStatus());
        // A second cancel finds the row already scheduling and reports it.
        handler.cancelTrans(sumId, Collections.singletonList(9301L));
        assertTrue(mentions(view.errors, "PSB-9301"), "only rows moved to the next period can come back");
    }

    @Test
    void editKeepsAmountsWithinTheAppliedAmountTheSameSignAndTheDrafts() {
        newBill(9301L, PAYTYPE_A, "100");
        // A payable draft bill of 30 for the org, used below as a draft payment.
        save("cdm_payablebill", 9240L, "billno", "PB1", "amount", new BigDecimal("30"), "drawercompany", ORG, "currency", CNY);
        PayScheProcessorHandler handler = open();
        long sumId = sumOf(handler, 9301L);

        // 150 exceeds the applied 100, and -10 has the wrong sign for a positive bill. Each edit
        // is refused and the row keeps 0.
        for (String[] bad : new String[][]{{"150", "0"}, {"-10", "0"}}) {
            // Each pass starts from the row the handler holds at that point.
            PayScheCalcModel edit = row(handler, 9301L);
            edit.setScheAmt(new BigDecimal(bad[0]));
            handler.updateScheInfo(sumId, new ArrayList<>(Collections.singletonList(edit)), view.getPageId(), null, false, null);
            assertAmount("0", row(handler, 9301L).getScheAmt());
        }
        // One error for each refused edit.
        assertEquals(2, view.errors.size(), view.errors.toString());

        PayScheCalcModel draftPay = row(handler, 9301L);
        // Paying with 20 of the 30 draft is refused, and the row's draft amount is reset to 0.
        draftPay.setDraftPayMethod("draftpay");
        draftPay.setDraftBillIds(Collections.singletonList(9240L));
        draftPay.setDraftBillAmt(new BigDecimal("20"));
        handler.updateScheInfo(sumId, new ArrayList<>(Collections.singletonList(draftPay)), view.getPageId(), null, false, null);
        assertAmount("0", row(handler, 9301L).getDraftBillAmt());
        assertEquals(3, view.errors.size(), "a draft payment must use the whole draft");

        PayScheCalcModel good = row(handler, 9301L);
        good.setScheAmt(new BigDecimal("60"));
        // A valid edit: 60 scheduled leaves 100 - 60 = 40, and the card totals 60.
        handler.updateScheInfo(sumId, new ArrayList<>(Collections.singletonList(good)), view.getPageId(), null, false, null);
        assertAmount("60", row(handler, 9301L).getScheAmt());
        assertAmount("40", row(handler, 9301L).getScheBalance());
        assertAmount("60", view.summaries.get(sumId).getScheAmt());
        // The valid edit adds no error.
        assertEquals(3, view.errors.size(), view.errors.toString());
    }

    @Test
    void combineRowsManuallyAsksWhenUniqueFieldsDifferAndCancelClearsTheBatch() {
        newBill(9301L, PAYTYPE_A, "100");
        newBill(9302L, PAYTYPE_A, "50");
        // 9303 differs from the other two bills only in its payee.
        newBill(9303L, PAYTYPE_A, "20", "payeename", "Beta");
        PayScheProcessorHandler handler = open();
        long sumId = sumOf(handler, 9301L);

        // 9301 and 9302 share payee Acme, so they are combined at once under one batch number.
        handler.manualCombine(sumId, Arrays.asList(9301L, 9302L));
        String batch = row(handler, 9301L).getBatchnum();
        assertFalse(StringUtils.isEmpty(batch));
        assertEquals(batch, row(handler, 9302L).getBatchnum());
        PayScheCalcModel merged = handler.getAllCombineDataList(batch).stream()
                .filter(PayScheCalcModel::isArchiveMerger).findFirst().orElse(null);
        assertNotNull(merged, "a merged row stands for the batch");
        // The merged row's apply amount is 100 + 50 = 150.
        assertAmount("150", merged.getApplyAmt());

        // Cancels one row of a two-row batch.
        handler.cancelCombine(Collections.singletonList(9301L));
        assertTrue(StringUtils.isEmpty(row(handler, 9301L).getBatchnum()));
        assertTrue(StringUtils.isEmpty(row(handler, 9302L).getBatchnum()), "a batch left with one row is dissolved");
        // Once the batch is gone, no combined rows are held.
        assertTrue(handler.getAllCombineDataList().isEmpty());

        // With differing payees nothing is combined yet; the Tuple's first item tells the form to
        // ask the user.
        Tuple<Boolean, String> asked = handler.manualCombine(sumId, Arrays.asList(9301L, 9303L));
        assertTrue(asked.item1, "different payees need the user's confirmation");
        assertTrue(StringUtils.isEmpty(row(handler, 9303L).getBatchnum()));
        // After confirmation the rows are combined anyway, and 9303 takes 9301's payee.
        handler.manualUniqueCombine(sumId, Arrays.asList(9301L, 9303L));
        assertFalse(StringUtils.isEmpty(row(handler, 9303L).getBatchnum()));
        assertEquals(row(handler, 9301L).getBatchnum(), row(handler, 9303L).getBatchnum());
        assertEquals("Acme", row(handler, 9303L).getPayeeName());
    }

    @Test
    void autoCombineGroupsRowsWhoseUniqueFieldsAgree() {
        newBill(9301L, PAYTYPE_A, "100");
        newBill(9302L, PAYTYPE_A, "50");
        newBill(9303L, PAYTYPE_A, "20", "payeename", "Beta");
        // Rows come from an opened workbench and are handed to a separate combine handler with its
        // own view.
        List<PayScheCalcModel> rows = open().getAllScheDataList();
        RecordingView<PayScheCombineSumData> combineView = new RecordingView<>(UUID.randomUUID().toString(), ORG);
        // Auto-combine on the payee field alone.
        PayScheCombineHandler combine = new PayScheCombineHandler(combineView, PsdCombineModeEnum.AUTO_COMBINE,
                Collections.singletonList("e_payeename"));

        combine.initCombineData(rows, false);

        List<PayScheCalcModel> result = combine.getCombineResult(rows);
        // 9301 and 9302, both paid to Acme, share a batch; 9303, paid to Beta, stays without one.
        String batch = result.stream().filter(m -> m.getScheId() == 9301L).findFirst().get().getBatchnum();
        assertNotNull(batch);
        assertEquals(batch, result.stream().filter(m -> m.getScheId() == 9302L).findFirst().get().getBatchnum());
        assertTrue(StringUtils.isEmpty(result.stream().filter(m -> m.getScheId() == 9303L).findFirst().get().getBatchnum()));
    }

    @Test
    void combineCardCountsRowsAddedToItAndRowsDeletedFromIt() {
        newBill(83011L, PAYTYPE_A, "100");
        newBill(83012L, PAYTYPE_A, "50");
        newBill(83013L, PAYTYPE_A, "20");
        PayScheProcessorHandler handler = open();
        PayScheCalcModel combined = row(handler, 83011L);
        PayScheCalcModel deleted = row(handler, 83012L);
        PayScheCalcModel added = row(handler, 83013L);
        // Batch numbers are set by hand rather than through a handler, so the card is built from
        // two rows already in batch B1.
        combined.setBatchnum("B1");
        deleted.setBatchnum("B1");
        CombineSumScheService service = new CombineSumScheService(PsdCombineModeEnum.AUTO_COMBINE, Collections.singletonList("e_payeename"));
        List<PayScheCombineSumData> sums = service.loadSummaryData(Arrays.asList(combined, deleted));
        PayScheCombineSumData card = sums.get(0);

        // a row new to the card, not combined
        added.setSummaryId(card.getSummaryId());
        // The third argument lists rows added to the card and the fourth lists rows deleted from
        // it; the second is left empty.
        service.calculateSumInfo(sums, new ArrayList<>(), Collections.singletonList(added), new ArrayList<>());
        // The two batch rows plus the new one make 3, and the one row outside any batch is the
        // single error count.
        assertEquals(3, card.getTotalCnt());
        assertEquals(1, card.getErrCnt());
        // a combined row deleted: its batch has one row less, the uncombined stay
        service.calculateSumInfo(sums, new ArrayList<>(), new ArrayList<>(), Collections.singletonList(deleted));
        // Deleting 83012 leaves 83011 and 83013. B1 drops to one row but still counts as one
        // group, and the uncombined row still counts as an error.
        assertEquals(2, card.getTotalCnt());
        assertEquals(1, card.getErrCnt());
        assertEquals(Integer.valueOf(1), card.getGroupedCntMap().get("B1"));
        assertEquals(1, card.getGroupCnt());
    }

    @Test
    void splitNeedsRowsThatAddUpToTheOriginalAndNoZeroRow() {
        newBill(9301L, PAYTYPE_A, "100");
        PayScheProcessorHandler handler = open();
        // The 100 row may be split.
        assertTrue(handler.checkSplit(sumOf(handler, 9301L), 9301L));
        RecordingView<PayScheSplitSumData> splitView = new RecordingView<>(UUID.randomUUID().toString(), ORG);
        // The split handler works on the row taken from the workbench, with its own view recording
        // split cards and errors.
        PayScheSplitHandler split = new PayScheSplitHandler(splitView, row(handler, 9301L));

        split.initSplitData();
        // Adds two rows, of 40 and 30, next to the original row.
        split.batchInsertSplitData(Arrays.asList(new BigDecimal("40"), new BigDecimal("30")));
        assertEquals(3, split.getAllScheDataList().size());
        assertFalse(split.validateSplitInfo());
        assertEquals(2, splitView.errors.size(), "a zero row, and rows that do not add up: " + splitView.errors);

        PayScheCalcModel first = split.getAllScheDataList().stream().filter(m -> m.getScheId() == 9301L).findFirst().get();
        // With the original row set to 30, the rows are 30, 40 and 30, which add up to the
        // original 100.
        first.setApplyAmt(new BigDecimal("30"));
        split.updateScheInfo(0L, new ArrayList<>(Collections.singletonList(first)), splitView.getPageId(), null, false, null);
        assertTrue(split.validateSplitInfo(), splitView.errors.toString());
    }

    @Test
    void splitTotalsAreInTheAppliedCurrencyAtEachRowsRate() {
        // 100 USD applied, paid in CNY at 2
        newBill(83001L, PAYTYPE_A, "100", "currency", USD, "exchangerate", new BigDecimal("2"));
        PayScheProcessorHandler handler = open();
        RecordingView<PayScheSplitSumData> splitView = new RecordingView<>(UUID.randomUUID().toString(), ORG);
        PayScheSplitHandler split = new PayScheSplitHandler(splitView, row(handler, 83001L));
        split.initSplitData();
        // The split starts with one row, the original one.
        PayScheCalcModel first = split.getAllScheDataList().get(0);
        first.setApplyAmt(new BigDecimal("100"));
        first.setScheAmt(new BigDecimal("40"));
        split.updateScheInfo(0L, new ArrayList<>(Collections.singletonList(first)), splitView.getPageId(), null, false, null);
        // 40 CNY at rate 2 is 40 / 2 = 20 USD on the split card, which has summary id 0.
        assertAmount("20", splitView.summaries.get(0L).getScheAmt());
        // the rate set to 4: the 40 CNY stand for 10 USD
        first = split.getAllScheDataList().get(0);
        first.setExchangerate(new BigDecimal("4"));
        split.updateScheInfo(0L, new ArrayList<>(Collections.singletonList(first)), splitView.getPageId(), null, false, null);
        assertAmount("10", splitView.summaries.get(0L).getScheAmt());
        // The balance is 100 - 10 = 90 in USD.
        assertAmount("90", splitView.summaries.get(0L).getBalance());
        // the page's rows loaded again: the same totals
        split.directUpdateDataList(split.getAllScheDataList());
        assertAmount("10", splitView.summaries.get(0L).getScheAmt());
        assertAmount("90", splitView.summaries.get(0L).getBalance());
    }

    @Test
    void freezeReleasesTheDraftsAndOnlyManualFreezesThaw() {
        // 9301 carries draft 9221 in its multi-basedata draft field; 9302 has already moved to the
        // next period.
        newBill(9301L, PAYTYPE_A, "100", "draftno", new long[]{9221L});
        newBill(9302L, PAYTYPE_A, "50", "schedulstatus", "tonext");
        save("cdm_draftbillf7", 9221L, "billno", "D1", "amount", new BigDecimal("60"), "availableamount", new BigDecimal("60"),
                "company", ORG, "currency", CNY);
        PayScheProcessorHandler handler = open();
        long sumId = sumOf(handler, 9301L);
        // The draft is locked for this page first, so that its release on freeze can be checked.
        new DraftBillLockCache(view.getPageId()).lock(Collections.singletonList(9221L));

        // Freezing sets 9301 to status 1, drops its drafts and frees the lock. 9302, not
        // scheduling, is refused.
        handler.freeze(sumId, new ArrayList<>(Arrays.asList(9301L, 9302L)), false, false);
        assertEquals("1", row(handler, 9301L).getFreezeStatus());
        assertTrue(row(handler, 9301L).getDraftBillIds().isEmpty());
        assertTrue(new DraftBillLockCache(view.getPageId()).getLockedBillIdSet().isEmpty());
        assertEquals("0", row(handler, 9302L).getFreezeStatus());
        assertTrue(mentions(view.errors, "PSB-9302"), view.errors.toString());

        handler.transToNextPeriod(sumId, Collections.singletonList(9301L));
        assertEquals("scheduling", row(handler, 9301L).getScheStatus(), "frozen rows are left alone");

        // Thawing with a date three days ahead returns 9301 to status 0.
        handler.thaw(sumId, new ArrayList<>(Collections.singletonList(9301L)), day(3), false);
        assertEquals("0", row(handler, 9301L).getFreezeStatus());
    }

    @Test
    void openReadsADraftRowWhoseDraftIsEmpty() {
        // The draft info entry has only a transfer amount of 10 and no draft.
        newBill(85001L, PAYTYPE_A, "100", "draftinfoentry", Collections.singletonList(new Object[]{"de_transferamt", new BigDecimal("10")}));

        PayScheProcessorHandler handler = open();

        // The row's first draft info keeps that 10.
        assertAmount("10", row(handler, 85001L).getPayScheDraftInfos().get(0).getTransferAmt());
    }

    @Test
    void editWithoutPayDateKeepsTheDraftLocksAndARemovedWholeDraftLeavesTheRestToTheOthers() {
        newBill(85001L, PAYTYPE_A, "100");
        // A 500 draft that cannot be split, next to a 60 draft marked as splittable.
        save("cdm_payandrecdraft_f7", 85011L, "billno", "D85011", "amount", new BigDecimal("500"), "availableamount", new BigDecimal("500"), "currency", CNY);
        save("cdm_payandrecdraft_f7", 85012L, "billno", "D85012", "amount", new BigDecimal("60"), "availableamount", new BigDecimal("60"),
                "issplit", true, "currency", CNY);
        PayScheProcessorHandler handler = open();
        long sumId = sumOf(handler, 85001L);

        PayScheCalcModel noDate = row(handler, 85001L);
        // Without an expected date the edit is refused with one error and the row reverts, so
        // draft 85012 is not locked.
        noDate.setExpectDate(null);
        noDate.setDraftBillIds(new ArrayList<>(Collections.singletonList(85012L)));
        handler.updateScheInfo(sumId, new ArrayList<>(Collections.singletonList(noDate)), view.getPageId(), null, false, null);
        assertEquals(1, view.errors.size(), view.errors.toString());
        assertTrue(new DraftBillLockCache(view.getPageId()).getLockedBillIdSet().isEmpty(), "a reverted row locks no draft");

        // the 500 draft cannot be split and exceeds the row: it is dropped, and the 60 one still fits
        PayScheCalcModel drafts = row(handler, 85001L);
        drafts.setDraftBillIds(new ArrayList<>(Arrays.asList(85011L, 85012L)));
        handler.updateScheInfo(sumId, new ArrayList<>(Collections.singletonList(drafts)), view.getPageId(), null, false, null);
        assertEquals(Collections.singletonList(85012L), row(handler, 85001L).getDraftBillIds());
        // Only the 60 draft remains, so the row's draft amount is 60.
        assertAmount("60", row(handler, 85001L).getDraftBillAmt());
    }

    @Test
    void aMergedRowCountsRowsAddedLaterAndSharesItsScheduledAmountUpToTheTotal() {
        newBill(85001L, PAYTYPE_A, "80");
        newBill(85002L, PAYTYPE_A, "50");
        newBill(85003L, PAYTYPE_A, "20");
        PayScheProcessorHandler handler = open();
        long sumId = sumOf(handler, 85001L);
        // The second combine adds 85003 to the batch that already holds 85001.
        handler.manualCombine(sumId, Arrays.asList(85001L, 85002L));
        handler.manualCombine(sumId, Arrays.asList(85001L, 85003L));
        String batch = row(handler, 85001L).getBatchnum();
        assertEquals(batch, row(handler, 85003L).getBatchnum());

        // Removing 85003 leaves 85001 and 85002 in the batch.
        handler.cancelCombine(Collections.singletonList(85003L));
        assertEquals(batch, row(handler, 85001L).getBatchnum(), "two rows are left in the batch");
        assertEquals(batch, row(handler, 85002L).getBatchnum());

        PayScheCalcModel merged = handler.getAllCombineDataList(batch).stream()
                .filter(PayScheCalcModel::isArchiveMerger).findFirst().get();
        // The merged row's apply amount is 80 + 50 = 130.
        assertAmount("130", merged.getApplyAmt());
        merged.setScheAmt(new BigDecimal("100"));
        // The 100 set on the merged row is spread over the batch rows as 50 each. That adds up to
        // 100 and stays within 85002's 50 and 85001's 80.
        handler.updateScheInfo(merged.getSummaryId(), new ArrayList<>(Collections.singletonList(merged)), view.getPageId(), null, true, null);
        assertAmount("50", row(handler, 85002L).getScheAmt());
        assertAmount("50", row(handler, 85001L).getScheAmt());
    }
}
