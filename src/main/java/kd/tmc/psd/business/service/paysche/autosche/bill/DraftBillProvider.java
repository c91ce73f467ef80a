/*
 * Supplies the draft bills that automatic bill selection may use for one organisation: receivable
 * bills it can endorse and payable bills it drew. Both kinds are limited to bill types whose
 * settlement type is bank or business. Each path first loads the matching bill types with their
 * linked settlement types and builds a filter from them. It then maps each query row to a
 * DraftBillCoreData carrying amount, expiry, source, currency, lock details and the bill type's
 * settlement types.
 */
package kd.tmc.psd.business.service.paysche.autosche.bill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.business.service.paysche.IDraftBillProvider;
import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.untils.StringUtils;

/**
 * 自动选票的可选票据：组织下可背书的应收票据（cdm_draftbillf7）与可开票付款的应付票据（cdm_payablebill），
 * 条件同 PayScheHelper 的选票 F7 过滤条件
 */
public class DraftBillProvider implements IDraftBillProvider {

    /**
     * A single shared instance; every field of the class is static final, so one object serves all
     * callers.
     */
    private static final DraftBillProvider INSTANCE = new DraftBillProvider();

    private static final String RECEIVE_ENTITY = "cdm_draftbillf7";

    private static final String PAY_ENTITY = "cdm_payablebill";

    private static final String SELECT_FIELDS = "id,availableamount,draftbillexpiredate,source,currency,isendorsepay,locksourcebilltype,locksourcebillid,draftbilltype";

    public static DraftBillProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public Set<DraftBillCoreData> getAllBankBills(long orgId) {
        return getReceiveBills(orgId, SettleMentTypeEnum.BANK);
    }

    @Override
    public Set<DraftBillCoreData> getAllBankPayBills(long orgId) {
        return getPayBills(orgId, SettleMentTypeEnum.BANK);
    }

    @Override
    public Set<DraftBillCoreData> getAllBizBills(long orgId) {
        return getReceiveBills(orgId, SettleMentTypeEnum.BUSINESS);
    }

    @Override
    public Set<DraftBillCoreData> getAllBizPayBills(long orgId) {
        return getPayBills(orgId, SettleMentTypeEnum.BUSINESS);
    }

    /**
     * 按条件查询应收票据
     */
    public Set<DraftBillCoreData> getDraftBills(List<QFilter> filters) {
        // The caller's filters restrict the bills, while the empty filter array loads every bill
        // type, so each row still gets its type's settlement types.
        return query(RECEIVE_ENTITY, filters.toArray(new QFilter[0]), getBillTypeSettleTypes(new QFilter[0]));
    }

    private Set<DraftBillCoreData> getReceiveBills(long orgId, SettleMentTypeEnum settleType) {
        Map<Long, Set<Long>> billTypes = getBillTypeSettleTypes(settleType);
        // If no bill type has this settlement type, no bill can match, so the query is skipped.
        if (billTypes.isEmpty()) {
            return new HashSet<>(0);
        }
        // Bills with pool 0 and bills with no pool at all are both accepted.
        QFilter filter = getCommonFilter(billTypes)
                .and(new QFilter("company", "=", orgId))
                .and(new QFilter("istransfer", "=", "1"))
                .and(new QFilter("rptype", "=", "receivebill"))
                .and(new QFilter("billpool", "=", 0).or(QFilter.isNull("billpool")));
        return query(RECEIVE_ENTITY, new QFilter[]{filter}, billTypes);
    }

    private Set<DraftBillCoreData> getPayBills(long orgId, SettleMentTypeEnum settleType) {
        Map<Long, Set<Long>> billTypes = getBillTypeSettleTypes(settleType);
        if (billTypes.isEmpty()) {
            return new HashSet<>(0);
        }
        // Payable bills are matched on the drawing company, and receivable bills on company.
        QFilter filter = getCommonFilter(billTypes)
                .and(new QFilter("drawercompany", "=", orgId))
                .and(new QFilter("rptype", "=", "paybill"))
                // 排除来源为cas的应付汇票
                .and(new QFilter("source", "!=", "cas"));
        return query(PAY_ENTITY, new QFilter[]{filter}, billTypes);
    }

    private QFilter getCommonFilter(Map<Long, Set<Long>> billTypes) {
        // Shared conditions: status C, registered, a positive available amount, and a bill type
        // from the loaded map.
        return new QFilter("billstatus", "=", "C")
                .and(new QFilter("draftbillstatus", "=", "registered"))
                .and(new QFilter("availableamount", ">", BigDecimal.ZERO))
                .and(new QFilter("draftbilltype", "in", billTypes.keySet()));
    }

    private Map<Long, Set<Long>> getBillTypeSettleTypes(SettleMentTypeEnum settleType) {
        return getBillTypeSettleTypes(new QFilter[]{new QFilter("settlementtype", "=", settleType.getValue())});
    }

    /**
     * @return 票据类型 id -> 联动的结算方式 id
     */
    private Map<Long, Set<Long>> getBillTypeSettleTypes(QFilter[] filters) {
        Map<Long, Set<Long>> billTypes = new HashMap<>(8);
        for (DynamicObject billType : TmcDataServiceHelper.load("cdm_billtype", "id,settlementtypebd", filters)) {
            // Each bill type maps to the ids of its linked settlement types; a type with none maps
            // to an empty set.
            billTypes.put(billType.getLong("id"), billType.getDynamicObjectCollection("settlementtypebd").stream()
                    .map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toSet()));
        }
        return billTypes;
    }

    private Set<DraftBillCoreData> query(String entity, QFilter[] filters, Map<Long, Set<Long>> billTypes) {
        boolean isPayBill = PAY_ENTITY.equals(entity);
        // Payable rows also read the receiver name; receivable rows read the acceptor bank number.
        String selectFields = SELECT_FIELDS + (isPayBill ? ",receivername" : ",accepterbankno");
        Set<DraftBillCoreData> bills = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, selectFields, filters)) {
            DraftBillCoreData bill = new DraftBillCoreData(row.getLong("id"));
            bill.setAvaliableAmount(row.getBigDecimal("availableamount"));
            bill.setDate(row.getDate("draftbillexpiredate"));
            bill.setSourceSys(row.getString("source"));
            bill.setCurrencyId(row.getLong("currency"));
            bill.setLocked(row.getBoolean("isendorsepay"));
            String lockSourceId = row.getString("locksourcebillid");
            // A lock source is kept only when the locking bill is a payment schedule bill and its
            // id text is non-empty. For example, psd_schedulebill with "123" gives 123.
            if ("psd_schedulebill".equals(row.getString("locksourcebilltype")) && StringUtils.isNotEmpty(lockSourceId)) {
                bill.setLockSourceId(Long.valueOf(lockSourceId));
            }
            bill.setSettleTypeIdLst(billTypes.get(row.getLong("draftbilltype")));
            if (isPayBill) {
                bill.setRecName(row.getString("receivername"));
            } else {
                bill.setBankCode(row.getString("accepterbankno"));
            }
            // Equality is by id, so a repeated id keeps the first row added.
            bills.add(bill);
        }
        return bills;
    }
}
