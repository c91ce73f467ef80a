/*
 * Tests PsdCashBalanceCalcModel, which works out an account's balance after the workbench's
 * scheduled payments. Each test saves bills paid from one account, along with balance, strategy
 * and in-transit records. modelOf then loads the processor through PayScheProcessorHandler, keeps
 * the rows of that account, and builds the model for ORG. The figures show the balance as the
 * starting balance plus the planned financing inflow, minus the payments, the restricted amount
 * and the in-transit amount.
 */
package kd.tmc.psd.business.service.paysche;

import static kd.tmc.psd.business.service.paysche.WorkbenchData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.psd.business.PsdTestBase;
import kd.tmc.psd.business.service.paysche.controller.PayScheProcessorHandler;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PsdCashBalanceCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSumData;

/** The cash balance of an account after the workbench's payments, as a report over the workbench rows computes it. */
public class CashBalanceCalcModelTest extends PsdTestBase {
    private static final long CASH_ACCT = 9501L;

    @BeforeEach
    void setUp() {
        // The shared workbench data is reset before each test, so bills and balances saved by one
        // test do not carry into the next.
        WorkbenchData.reset();
    }

    /** The workbench rows paid from one account, the way the caller groups them. */
    private static PsdCashBalanceCalcModel modelOf(String accountType, long account) {
        // A recording view with a fresh random id stands in for the page, and the handler is
        // loaded for PROCESSOR before its rows are read.
        RecordingView<PayScheSumData> view = new RecordingView<>(UUID.randomUUID().toString(), ORG);
        PayScheProcessorHandler handler = new PayScheProcessorHandler(view, PROCESSOR);
        handler.loadProcessor();
        // Rows are kept only when both the account type and the account id match, the same
        // grouping a caller uses.
        List<PayScheCalcModel> rows = handler.getAllScheDataList().stream()
                .filter(m -> accountType.equals(m.getAcctBankType()) && Long.valueOf(account).equals(m.getAcctBankId()))
                .collect(Collectors.toList());
        PsdCashBalanceCalcModel model = new PsdCashBalanceCalcModel(rows);
        model.setOrg(ORG);
        return model;
    }

    private static void paidFrom(long id, String accountType, long account, String amount, boolean needFinance) {
        // Each bill is created with PAYTYPE_A and the given amount, account and isneedfin flag,
        // and isneedfin decides whether its amount also counts as planned financing inflow.
        newBill(id, PAYTYPE_A, "1000", "amount", new BigDecimal(amount), "acctbanktype", accountType, "acctbank", account,
                "isneedfin", needFinance);
    }

    private static void balance(String accountType, long account, int day, String amount) {
        // Each call saves one balance record dated day(day) relative to today, in CNY for ORG.
        save("cas_accountbalance", null, "org", ORG, "accounttype", accountType, "accountid", account, "currency", CNY,
                "bizdate", day(day), "balance", new BigDecimal(amount));
    }

    @Test
    void bankAccountBalanceTakesBookBalanceFinancingPaymentsRestrictedAndInTransitAmounts() {
        paidFrom(9301L, "bd_accountbanks", BANK_ACCT, "300", true);
        paidFrom(9302L, "bd_accountbanks", BANK_ACCT, "200", false);
        long strategy = save("am_acctstrategy", null, "number", "S", "name", "Keep", "enable", "1",
                "miniacctlimit", new BigDecimal("100"), "overamt", new BigDecimal("20"));
        save("bd_accountbanks", BANK_ACCT, "strategy", strategy);
        save("am_accountbank", BANK_ACCT, "number", "A1", "name", "Main account", "company", ORG, "issetbankinterface", false);
        balance("bd_accountbanks", BANK_ACCT, -3, "900");
        // Two balances are saved, and the model uses the later one from day -1 (1000), not 900
        // from day -3.
        balance("bd_accountbanks", BANK_ACCT, -1, "1000");
        save("fbp_acctpaying", null, "accountbank", BANK_ACCT, "currency", CNY, "amount", new BigDecimal("50"));

        PsdCashBalanceCalcModel model = modelOf("bd_accountbanks", BANK_ACCT);

        assertEquals("Main account", model.getProjectText());
        // 1000 + 300 − 500 − 80 − 50 = 670. The inflow of 300 comes only from 9301, the bill that
        // needs financing, while the payments of 500 count both 9301 (300) and 9302 (200).
        assertAmount("1000", model.getInitialInventoryAmount());
        assertAmount("300", model.getPlanFinanceinFlow());
        assertAmount("500", model.getCurrentPaymentAmount());
        assertAmount("80", model.getLimitAmt());
        assertAmount("50", model.getIntransitAmt());
        assertAmount("670", model.getBalance());
    }

    @Test
    void bankAccountWithBankInterfaceTakesTheBankBalance() {
        paidFrom(9301L, "bd_accountbanks", BANK_ACCT, "300", false);
        save("am_accountbank", BANK_ACCT, "number", "A1", "name", "Main account", "company", ORG, "issetbankinterface", true);
        balance("bd_accountbanks", BANK_ACCT, -1, "1000");
        // With the bank interface on, the bank balance of 800 is used instead of the book balance
        // of 1000, so the result is 800 − 300 = 500.
        save("bei_bankbalance", null, "accountbank", BANK_ACCT, "currency", CNY, "bizdate", day(-1), "amount", new BigDecimal("800"));

        assertAmount("500", modelOf("bd_accountbanks", BANK_ACCT).getBalance());
    }

    @Test
    void cashAccountHasNoRestrictedFunds() {
        paidFrom(9301L, "cas_accountcash", CASH_ACCT, "120", false);
        save("cas_accountcash", CASH_ACCT, "number", "C1", "name", "Till", "org", ORG);
        balance("cas_accountcash", CASH_ACCT, -1, "400");

        PsdCashBalanceCalcModel model = modelOf("cas_accountcash", CASH_ACCT);

        // A cash account has no strategy, so the restricted amount is 0 and the balance is 400 −
        // 120 = 280.
        assertAmount("0", model.getLimitAmt());
        assertAmount("280", model.getBalance());
    }
}
