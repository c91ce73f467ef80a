/*
 * Builds the follow-on schedule bill that carries an unpaid bill into a later schedule period, and
 * looks up the status of bills already created that way. transToNextPeriod picks the target period
 * through the period helper and clones the source. It gives the clone a fresh id, number and
 * amounts, resets the fields listed in ZERO_FIELDS and NULL_FIELDS, and returns it unsaved.
 * getNextBillStatusMap follows the nextscheduleid links to report each follow-on bill's status.
 */
package kd.tmc.psd.business.service.paysche.autosche;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.business.service.period.PeriodHelper;
import kd.tmc.psd.common.enums.BillTypeEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 自动排程、转下期的公共处理
 */
public class AutoScheHelper {

    /** 生成后清零的金额字段 */
    private static final String[] ZERO_FIELDS = {"amount", "draftamt", "scheduletotalamt", "nopayamt", "draftnopayamt",
            "checkamt", "checkdraftamt", "checktotalamt", "withdrawamt", "withdrawtotalamt", "draftwithdrawamt", "balance"};

    /** 生成后清空的排程、付款、票据信息 */
    private static final String[] NULL_FIELDS = {"nextscheduleid", "schedealid", "scheduleeditnum", "summaryid", "batchnum",
            "batchpayid", "paymentno", "paybillstatus", "draftpayno", "draftpaystatus", "payrespstatus", "paytime",
            "payerrmsg", "payerrmsg_TAG", "backreason", "draftno", "dibsbalance"};

    /**
     * Loads the full bill by id and delegates, so a caller holding only an id gets the same
     * unsaved clone.
     */
    public static DynamicObject transToNextPeriod(Long scheBillId) {
        return transToNextPeriod(TmcDataServiceHelper.loadSingle(scheBillId, EntityMetadataCache.getDataEntityType("psd_schedulebill")));
    }

    /**
     * 生成（不保存）付款排程单在下一排程期间的新单：未付的余额，未排程状态，前一版本为源单。
     * 下一期间为源单排程日期所在期间的下一期间；排程日期早于当前期间、且下一期间缺失或早于当前期间时取当前期间。
     */
    public static DynamicObject transToNextPeriod(DynamicObject scheBill) {
        // company and expectdate must both be set on the source, because every period lookup below
        // reads them.
        Long orgId = scheBill.getDynamicObject("company").getLong("id");
        DynamicObject period = PeriodHelper.getPeriodByDate(orgId, scheBill.getDate("expectdate"));
        DynamicObject nextPeriod = period == null ? null : PeriodHelper.getNextPeriod(period.getPkValue());
        DynamicObject currPeriod = PeriodHelper.getCurrPeriod(orgId);
        // Falls back to the current period only when the bill's date lies before it and the next
        // period is either missing or also before it. For example, expectdate in March, current
        // period starting in May and next period April gives May.
        if (currPeriod != null && scheBill.getDate("expectdate").before(currPeriod.getDate("startdate"))
                && (nextPeriod == null || nextPeriod.getDate("startdate").before(currPeriod.getDate("startdate")))) {
            nextPeriod = currPeriod;
        }
        if (nextPeriod == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s：未找到下一个排程期间，不能转下期。",
                    "AutoScheHelper_0", "tmc-psd-business"), scheBill.getString("billno")));
        }
        Date today = DateUtils.getCurrentDate();
        Date startDate = nextPeriod.getDate("startdate");

        BigDecimal waitPayAmt = scheBill.getBigDecimal("waitpayamt");
        // If nothing is outstanding, the new bill carries the full applied amount instead. For
        // example, waitpayamt 0 and applyamt 500 gives 500 for applyamt, waitpayamt and
        // balanceamt.
        if (BigDecimal.ZERO.compareTo(waitPayAmt) == 0) {
            waitPayAmt = scheBill.getBigDecimal("applyamt");
        }

        DynamicObject newBill = TmcDataServiceHelper.clone(scheBill);
        // A new primary key and bill number are assigned; without them the clone would keep the
        // source's identity.
        newBill.set("id", DB.genLongId(EntityMetadataCache.getDataEntityType("psd_schedulebill").getAlias()));
        newBill.set("billno", CodeRuleHelper.generateNumber("psd_schedulebill", newBill, String.valueOf(orgId), ""));
        newBill.set("prescheduleid", scheBill.getPkValue());
        newBill.set("schedulstatus", ScheStatusEnum.NOSCHEDULE.getValue());
        // The new bill is never dated in the past: a period start earlier than today becomes
        // today.
        newBill.set("expectdate", startDate.before(today) ? today : startDate);
        newBill.set("applyamt", waitPayAmt);
        newBill.set("waitpayamt", waitPayAmt);
        newBill.set("balanceamt", waitPayAmt);
        for (String field : ZERO_FIELDS) {
            newBill.set(field, BigDecimal.ZERO);
        }
        for (String field : NULL_FIELDS) {
            newBill.set(field, null);
        }
        // The retry count and flags restart for the new bill, independent of the source's history.
        newBill.set("fixcnt", 0);
        newBill.set("iscasexitbill", "0");
        newBill.set("isbilldibs", false);
        newBill.set("ismasterdata", false);
        newBill.set("createtime", new Date());
        newBill.set("modifytime", new Date());
        // 只保留待排程付款单的关联，已生成的付款单、票据明细属于源单
        newBill.getDynamicObjectCollection("entrys").removeIf(o -> BillTypeEnum.PAYBILL.getValue().equals(o.getString("e_billtype")));
        newBill.getDynamicObjectCollection("draftinfoentry").clear();
        return newBill;
    }

    /**
     * @return 转下期生成的新单 id -> 新单排程状态
     */
    public static Map<Long, String> getNextBillStatusMap(List<DynamicObject> scheBills) {
        // Bills with no follow-on hold 0 and are skipped; if none remain, no query runs.
        List<Long> nextBillIds = scheBills.stream().map(o -> o.getLong("nextscheduleid"))
                .filter(id -> id != 0L).collect(Collectors.toList());
        if (nextBillIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // A bill whose nextscheduleid matches no stored row is simply absent from the returned
        // map.
        return QueryServiceHelper.query("psd_schedulebill", "id,schedulstatus", new QFilter[]{new QFilter("id", "in", nextBillIds)})
                .stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("schedulstatus")));
    }
}
