/*
 * Static helpers for payment scheduling: a filter for auto rules valid today, date and
 * organization overlap tests between two rules, letter-of-credit and partial-schedule tests, a
 * batch part-payment lookup on payment applications, and the account-check decision, which reads
 * an organization parameter through PsdParameterHelper.
 */
package kd.tmc.psd.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;

/**
 * @description: 付款排程公共辅助方法
 */
public class PayScheHelper {

    /** 付款申请单上"允许部分付款"字段 */
    private static final String PAYAPPLY_PARTPAYMENT = "ispartpayment";
    /** 付款排程参数：现金结算时不校验付款账户 */
    private static final String PARAM_CASH_NOCHECK_ACC = "cashnocheckacc";

    /**
     * 自动排程规则当前有效：生效日期 <= 今天，且失效日期为空或 >= 今天
     */
    public static QFilter buildAutoRuleEffDateFilter() {
        // The or is nested inside the and, so a rule with no expiry is kept while its start must
        // still be no later than now.
        QFilter filter = new QFilter("enabledate", "<=", new Date());
        return filter.and(new QFilter("expireddate", ">=", DateUtils.getCurrentDate()).or(QFilter.isNull("expireddate")));
    }

    /**
     * 两个规则的有效期间 [enabledate, expireddate] 是否有交集（日期为空表示不限）
     */
    public static boolean effDateIsCoincident(DynamicObject rule1, DynamicObject rule2) {
        Date start1 = rule1.getDate("enabledate");
        Date end1 = rule1.getDate("expireddate");
        Date start2 = rule2.getDate("enabledate");
        Date end2 = rule2.getDate("expireddate");
        // A null start or end counts as open, and equal days overlap because of <=. Rule1 on days
        // 1 to 10 and rule2 from day 10 with no end overlap; rule2 starting on day 11 would not.
        boolean start2BeforeEnd1 = end1 == null || start2 == null || start2.compareTo(end1) <= 0;
        boolean start1BeforeEnd2 = end2 == null || start1 == null || start1.compareTo(end2) <= 0;
        return start2BeforeEnd1 && start1BeforeEnd2;
    }

    /**
     * 两个规则的适用组织中都有的组织名称，没有则返回 null
     */
    public static String hadSameOrg(DynamicObject rule1, DynamicObject rule2) {
        // Walks rule1's orgs in entry order against rule2's set of keys, so when several orgs are
        // shared only the first one is named.
        Set<Object> orgIds2 = new HashSet<>();
        for (DynamicObject org : getRuleOrgs(rule2)) {
            orgIds2.add(org.getPkValue());
        }
        for (DynamicObject org : getRuleOrgs(rule1)) {
            if (orgIds2.contains(org.getPkValue())) {
                return org.getString("name");
            }
        }
        return null;
    }

    /**
     * 付款单结算方式是否为信用证
     */
    public static boolean isLCSettlement(DynamicObject payBill) {
        if (payBill == null) {
            return false;
        }
        DynamicObject settleType = payBill.getDynamicObject("settletype");
        if (settleType == null) {
            return false;
        }
        // If the referenced record gives no settlementtype, only that field is reloaded by key
        // from bd_settlementtype through the cache; a missing record leaves null, which counts as
        // not a letter of credit.
        String settlementType = settleType.containsProperty("settlementtype") ? settleType.getString("settlementtype") : null;
        if (settlementType == null && settleType.getPkValue() != null) {
            DynamicObject loaded = BusinessDataServiceHelper.loadSingleFromCache(settleType.getPkValue(), "bd_settlementtype", "settlementtype");
            settlementType = loaded == null ? null : loaded.getString("settlementtype");
        }
        return isCreditSettlement(settlementType);
    }

    /**
     * 结算方式类别是否为信用证
     */
    public static boolean isCreditSettlement(String settlementType) {
        return SettleMentTypeEnum.CREDIT.getValue().equals(settlementType);
    }

    /**
     * 付款申请单（按单号）是否允许部分付款：单号 -> 是否允许
     */
    public static Map<String, Boolean> isPartPaymentBySourceBillNo(Set<String> billNos) {
        Map<String, Boolean> result = new HashMap<>(16);
        if (billNos == null || billNos.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cas_payapplybill", "billno," + PAYAPPLY_PARTPAYMENT,
                new QFilter[]{new QFilter("billno", "in", new ArrayList<>(billNos))});
        for (DynamicObject row : rows) {
            result.put(row.getString("billno"), row.getBoolean(PAYAPPLY_PARTPAYMENT));
        }
        return result;
    }

    /**
     * 是否部分排程：同时排款排票，或已排款/排票但仍有余额
     *
     * @param balance  排程余额
     * @param draftAmt 排票金额
     * @param amt      排款金额
     */
    public static boolean isSchePartPayment(BigDecimal balance, BigDecimal draftAmt, BigDecimal amt) {
        // amt 100 and draft 50 give true at once. amt 100, draft 0 and balance 20 give true, but
        // with balance 0 they give false; both amounts zero give false. Null counts as zero.
        boolean hasAmt = isNotZero(amt);
        boolean hasDraft = isNotZero(draftAmt);
        if (hasAmt && hasDraft) {
            return true;
        }
        return (hasAmt || hasDraft) && isNotZero(balance);
    }

    /**
     * 按系统参数判断是否需要校验付款账户：现金结算且参数 cashnocheckacc 开启时不校验，其余都校验
     *
     * @param orgId      付款组织
     * @param settleType 结算方式（含 settlementtype），可为空
     */
    public static boolean isCheckOurAccBySysParam(Long orgId, DynamicObject settleType) {
        // Only cash consults cashnocheckacc, and only a true value skips the check; a null type,
        // any other type or an unset parameter all mean check.
        if (settleType == null || !SettleMentTypeEnum.CASH.getValue().equals(settleType.getString("settlementtype"))) {
            return true;
        }
        return !PsdParameterHelper.getAppBoolParameter(orgId, PARAM_CASH_NOCHECK_ACC);
    }

    private static boolean isNotZero(BigDecimal value) {
        // compareTo ignores scale, so 0.00 counts as zero where equals would not.
        return value != null && value.compareTo(BigDecimal.ZERO) != 0;
    }

    private static List<DynamicObject> getRuleOrgs(DynamicObject rule) {
        List<DynamicObject> orgs = new ArrayList<>();
        for (DynamicObject entry : rule.getDynamicObjectCollection("orgentryentity")) {
            DynamicObject org = entry.getDynamicObject("org");
            if (org != null) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
