/*
 * Builds query filters for picking receivable and payable drafts on the payment schedule form. It
 * also turns schedule bills into payment and charge-back transfer objects, and assembles draft
 * lock and release requests for the remote draft and cash services. Every method is static, and
 * the class keeps no mutable state beyond its logger and a field-list constant. The draft filter
 * builders start from a fixed base condition, add clauses step by step, and finally pass the
 * filter to getSelectedDraftFilter, which drops drafts already picked on other form rows. The lock
 * helpers read draft detail entries through getDraftId and pack them into DraftLockInfo objects
 * holding DraftAmountLockSubInfo entries. Per-page draft selections live in DraftBillLockCache,
 * keyed by page id: changeDraftLockCache writes to it and getChoosePayDraftQFilter reads from it.
 */
package kd.tmc.psd.business.service.paysche.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.psd.extpoint.task.IAssemblySecondaryDevFields;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.autosche.bill.DraftBillLockCache;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockInfo;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;
import kd.tmc.psd.business.service.paysche.data.LogBizStatusEnum;
import kd.tmc.psd.business.service.paysche.data.LogOperateTypeEnum;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.ChargeBackInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PaySchePayInfo;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;
import kd.tmc.psd.business.service.paysche.sumsche.data.PrimeRuleVal;
import kd.tmc.psd.common.enums.PsdEffectEleEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

/**
 * 付款排程：工具类
 *
 */
public class PayScheHelper {
    private static Log logger = LogFactory.getLog(PayScheHelper.class);
    /**
     * 信用证到单查询字段
     */
    private static final String SELECT_FIELDS = "id, arrivalno, lockamount,entrys,entrys.payid,entrys.payno,entrys.operatetype";

    /**
     * 获取选择汇票下拉过滤条件
     *
     * @return QFilter 过滤条件
     */
    @Deprecated
    public static QFilter getChooseDraftQFilter(Long scheId, Object companyId, DynamicObject draftSettleTypes, DynamicObject currencyDObj, List<Long> limitbankIds, List<Long> draftIdList, IDataModel dataModel, BigDecimal choosebalanceAmt, Boolean isBillDibs) {
        // The base condition keeps only drafts of the given company with istransfer 1 and
        // billstatus C. This company clause is the only difference from the overload without
        // companyId below.
        QFilter allFilter = new QFilter("company", "=", companyId)
                .and(new QFilter("istransfer", "=", "1"))
                .and(new QFilter("billstatus", "=", "C"));
        //已被锁定的背书汇票应该在可选列表中
        allFilter = allFilter.and(new QFilter("isendorsepay", "=", "0").or(new QFilter("isendorsepay", "=", "1")
                .and(new QFilter("locksourcebilltype", "=", "psd_schedulebill")).and(new QFilter("locksourcebillid", "=", String.valueOf(scheId)))));
        // The currency must equal the schedule's currency. currencyDObj must be non-null because
        // its primary key is read directly.
        allFilter = allFilter.and(new QFilter("currency", "=", currencyDObj.getPkValue()));
        // When isBillDibs is false, splittable drafts (issplit 1) pass at any positive available
        // amount. Unsplittable drafts pass only if their whole available amount fits within
        // choosebalanceAmt: with a balance of 500, an unsplittable draft of 600 is rejected while
        // a splittable one of 600 is kept. When isBillDibs is true, a positive available amount is
        // the only amount rule.
        if (!isBillDibs) {
            QFilter q1 = new QFilter("availableamount", ">", BigDecimal.ZERO).and("issplit", "=", "1");
            QFilter q2 = new QFilter("availableamount", "<=", choosebalanceAmt).and("availableamount", ">", BigDecimal.ZERO).and("issplit", "=", "0");
            allFilter = allFilter.and(q1.or(q2));
        } else {
            allFilter = allFilter.and(new QFilter("availableamount", ">", BigDecimal.ZERO));
        }
        allFilter = allFilter.and(new QFilter("rptype", "=", "receivebill"));
        // A draft settlement type narrows the allowed draftbilltype values through
        // getBillTypeIdList. The link id is the settlement object's primary key, or its "id"
        // property when the key is null.
        if (EmptyUtil.isNoEmpty(draftSettleTypes)) {
            String settlementtype = draftSettleTypes.getString("settlementtype");
            Long linkSettlementTypeId = Optional.ofNullable(draftSettleTypes.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> draftSettleTypes.getLong("id"));
            List<Object> billTypeIdList = getBillTypeIdList(settlementtype,linkSettlementTypeId);
            allFilter.and(new QFilter("draftbilltype", "in", billTypeIdList));
        }
        // Each bd_bankcgsetting loaded from limitbankIds contributes its type_code as a prefix
        // match on accepterbankno, and the matches are ORed together. For example, codes X and Y
        // give "accepterbankno like X% or accepterbankno like Y%".
        if (EmptyUtil.isNoEmpty(limitbankIds) && limitbankIds.size() > 0) {
            DynamicObject[] bankcgSetting = TmcDataServiceHelper.load(limitbankIds.toArray(), EntityMetadataCache.getDataEntityType("bd_bankcgsetting"));
            List<String> type_codeList = Arrays.stream(bankcgSetting).map(v -> v.getString("type_code")).collect(Collectors.toList());
            if (!EmptyUtil.isEmpty(type_codeList)) {
                QFilter accBankNo = null;
                for (String type_code : type_codeList) {
                    // The first code starts the OR chain, and every later code is attached to that
                    // same filter object.
                    if (accBankNo == null) {
                        accBankNo = new QFilter("accepterbankno", "like", type_code + "%");
                        continue;
                    }
                    accBankNo.or(new QFilter("accepterbankno", "like", type_code + "%"));
                }
                allFilter.and(accBankNo);
            }
        }
        // Only drafts whose draftbillstatus is registered can be chosen.
        allFilter.and(new QFilter("draftbillstatus", "=", "registered"));
        // 排除界面分录中已选的汇票
        getSelectedDraftFilter(dataModel, draftIdList, allFilter);
        // 票据池为空或为0的汇票
        QFilter nullFilter = QFilter.isNull("billpool");
        // Keeps drafts that belong to no bill pool, meaning billpool is 0 or null.
        allFilter.and(new QFilter("billpool", "=", 0).or(nullFilter));
        return allFilter;
    }


    /**
     * 分析付款排程任务进行审核时使用
     *
     * @param payScheBill 付款排程单
     * @param checkAmt    检查的金额
     */
    public static void scheBillTransAuditProcess(DynamicObject payScheBill, BigDecimal checkAmt, BigDecimal checkDraftAmt) {

        // checkAmt and checkDraftAmt must be non-null, since compareTo is called on both. When
        // both are zero nothing was scheduled, so the bill returns to not-scheduled and its links
        // schedealid, scheduleeditnum and summaryid are cleared.
        if (checkDraftAmt.compareTo(BigDecimal.ZERO) == 0 && checkAmt.compareTo(BigDecimal.ZERO) == 0) {
            logger.info("排款金额与排票金额均为0的时候，开始将未处理的单据进行释放");
            payScheBill.set("schedulstatus", ScheStatusEnum.NOSCHEDULE.getValue());
            payScheBill.set("schedealid", null);
            payScheBill.set("scheduleeditnum", null);
            payScheBill.set("summaryid", null);
        } else {
            // Otherwise the bill becomes scheduled, and the unpaid and check amounts for cash and
            // draft are seeded from the two inputs.
            payScheBill.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
            payScheBill.set("nopayamt", checkAmt);
            payScheBill.set("draftnopayamt", checkDraftAmt);
            // The check total is the plain sum: 300 in cash plus 200 in drafts gives 500.
            payScheBill.set("checktotalamt", checkAmt.add(checkDraftAmt));
            payScheBill.set("checkamt", checkAmt);
            payScheBill.set("checkdraftamt", checkDraftAmt);
            logger.info("审核后的排程单信息:{}", LoggerPrintHelper.printDyObjLogger(payScheBill));
        }
    }

    /**
     * 获取选择背书汇票F7过滤条件
     *
     * @return QFilter 过滤条件
     */
    public static QFilter getChooseDraftQFilter(Long scheId, DynamicObject draftSettleTypes, DynamicObject currencyDObj, List<Long> limitbankIds, List<Long> draftIdList, IDataModel dataModel, BigDecimal choosebalanceAmt, Boolean isBillDibs) {
        // This builds the same filter as the deprecated overload above, step for step, except that
        // it has no company clause. Drafts from any company that meet the other conditions are
        // therefore offered.
        QFilter allFilter = new QFilter("istransfer", "=", "1")
                .and(new QFilter("billstatus", "=", "C"));
        //已被锁定的背书汇票应该在可选列表中
        allFilter = allFilter.and(new QFilter("isendorsepay", "=", "0").or(new QFilter("isendorsepay", "=", "1")
                .and(new QFilter("locksourcebilltype", "=", "psd_schedulebill")).and(new QFilter("locksourcebillid", "=", String.valueOf(scheId)))));
        allFilter = allFilter.and(new QFilter("currency", "=", currencyDObj.getPkValue()));
        if (!isBillDibs) {
            QFilter q1 = new QFilter("availableamount", ">", BigDecimal.ZERO).and("issplit", "=", "1");
            QFilter q2 = new QFilter("availableamount", "<=", choosebalanceAmt).and("availableamount", ">", BigDecimal.ZERO).and("issplit", "=", "0");
            allFilter = allFilter.and(q1.or(q2));
        } else {
            allFilter = allFilter.and(new QFilter("availableamount", ">", BigDecimal.ZERO));
        }
        allFilter = allFilter.and(new QFilter("rptype", "=", "receivebill"));
        if (EmptyUtil.isNoEmpty(draftSettleTypes)) {
            String settlementtype = draftSettleTypes.getString("settlementtype");
            Long linkSettlementTypeId = Optional.ofNullable(draftSettleTypes.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> draftSettleTypes.getLong("id"));
            List<Object> billTypeIdList = getBillTypeIdList(settlementtype, linkSettlementTypeId);
            allFilter.and(new QFilter("draftbilltype", "in", billTypeIdList));
        }
        if (EmptyUtil.isNoEmpty(limitbankIds) && limitbankIds.size() > 0) {
            DynamicObject[] bankcgSetting = TmcDataServiceHelper.load(limitbankIds.toArray(), EntityMetadataCache.getDataEntityType("bd_bankcgsetting"));
            List<String> type_codeList = Arrays.stream(bankcgSetting).map(v -> v.getString("type_code")).collect(Collectors.toList());
            if (!EmptyUtil.isEmpty(type_codeList)) {
                QFilter accBankNo = null;
                for (String type_code : type_codeList) {
                    if (accBankNo == null) {
                        accBankNo = new QFilter("accepterbankno", "like", type_code + "%");
                        continue;
                    }
                    accBankNo.or(new QFilter("accepterbankno", "like", type_code + "%"));
                }
                allFilter.and(accBankNo);
            }
        }
        allFilter.and(new QFilter("draftbillstatus", "=", "registered"));
        // 排除界面分录中已选的汇票
        getSelectedDraftFilter(dataModel, draftIdList, allFilter);
        // 票据池为空或为0的汇票
        QFilter nullFilter = QFilter.isNull("billpool");
        allFilter.and(new QFilter("billpool", "=", 0).or(nullFilter));
        return allFilter;
    }

    /**
     * 获取选择应付汇票F7过滤条件
     *
     * @return QFilter 过滤条件
     */
    public static QFilter getChoosePayDraftQFilter(Long scheId, Object companyId, DynamicObject draftSettleTypes, DynamicObject currencyDObj,
                                                   String payeeName, List<Long> draftIdList, String pageId, BigDecimal limitChooseDraftAmt, Boolean isBillDibs) {
        // Payable drafts are matched on drawercompany rather than company, with billstatus C and
        // the same endorse-lock rule as the receivable filters. That rule lets drafts locked by
        // this schedule bill (locksourcebillid equal to scheId) stay visible.
        QFilter allFilter = new QFilter("drawercompany", "=", companyId)
                .and(new QFilter("billstatus", "=", "C"));
        allFilter = allFilter.and(new QFilter("isendorsepay", "=", "0").or(new QFilter("isendorsepay", "=", "1")
                .and(new QFilter("locksourcebilltype", "=", "psd_schedulebill")).and(new QFilter("locksourcebillid", "=", String.valueOf(scheId)))));
        allFilter = allFilter.and(new QFilter("currency", "=", currencyDObj.getPkValue()));
        // Payable drafts make no split distinction. Unless isBillDibs is true, the available
        // amount must simply not exceed limitChooseDraftAmt.
        if (!isBillDibs) {
            allFilter = allFilter.and(new QFilter("availableamount", "<=", limitChooseDraftAmt));
        }
        // rptype paybill separates payable drafts from the receivebill drafts used by
        // getChooseDraftQFilter.
        allFilter = allFilter.and(new QFilter("rptype", "=", "paybill"));

        if (EmptyUtil.isNoEmpty(draftSettleTypes)) {
            String settlementtype = draftSettleTypes.getString("settlementtype");
            Long linkSettlementTypeId = Optional.ofNullable(draftSettleTypes.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> draftSettleTypes.getLong("id"));
            List<Object> billTypeIdList = getBillTypeIdList(settlementtype, linkSettlementTypeId);
            allFilter.and(new QFilter("draftbilltype", "in", billTypeIdList));
        }
        allFilter.and(new QFilter("draftbillstatus", "=", "registered"));
        // 按收款人名称过滤
        if (EmptyUtil.isNoEmpty(payeeName)) {
            allFilter.and(new QFilter("receivername", "=", payeeName));
        }
        // 排除已锁定的汇票，本次已选的除外
        Set<Long> lockedBillIdSet = new DraftBillLockCache(pageId).getLockedBillIdSet();
        // Drafts held in this page's DraftBillLockCache are excluded. Each id of draftIdList is
        // contained in draftIdList, so the loop copies all of them into excludeIdList. The drafts
        // in the current selection therefore stay selectable.
        if (lockedBillIdSet.size() > 0) {
            if (EmptyUtil.isNoEmpty(draftIdList) && draftIdList.size() > 0) {
                List<Long> excludeIdList = new ArrayList<>();
                for (Long lockedBill : draftIdList) {
                    if (draftIdList.contains(lockedBill)) {
                        excludeIdList.add(lockedBill);
                    }
                }
                //在锁定缓存中排除上面选中的。
                if (excludeIdList.size() > 0) {
                    lockedBillIdSet.removeAll(excludeIdList);
                }
            }
            allFilter.and(new QFilter("id", "not in", lockedBillIdSet));
        }
        // 排除来源为cas的应付汇票
        allFilter.and(new QFilter("source", "!=", "cas"));

        logger.info("select draft");
        // The filter built so far is run once against cdm_payablebill to collect candidate ids.
        // Then cas_paybill records with billstatus D that reference any candidate through
        // draftbill are loaded.
        DynamicObjectCollection payDraftColl = QueryServiceHelper.query("cdm_payablebill", "id", new QFilter[]{allFilter});
        Set<Long> selectDraftIdSet = payDraftColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill.fbasedataid", new QFilter[]{new QFilter("billstatus", "=", "D"), new QFilter("draftbill.fbasedataid", "in", selectDraftIdSet)});
        if (paybills != null && paybills.length > 0) {
            // Drafts already referenced by such payment bills are excluded from the returned
            // filter. The candidate query above ran before this exclusion was added.
            Set<Object> draftBillIds = Arrays.stream(paybills).map(o -> o.get("draftbill.fbasedataid")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(draftBillIds)) {
                allFilter.and(new QFilter("id", "not in", draftBillIds));
            }
        }
        return allFilter;
    }

    /**
     * 获取汇票总的可用金额
     *
     * @param draftnoIds 汇票id列表
     * @return 汇票总的可用金额
     */
    @Deprecated
    public static BigDecimal getDraftsAmts(List<Long> draftnoIds) {
        // Loads each id as cdm_draftbillf7 and sums availableamount. draftnoIds must be non-null,
        // and when no draft is loaded the result is zero.
        DynamicObject[] drafts = TmcDataServiceHelper.load(draftnoIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        BigDecimal totalAmts = BigDecimal.ZERO;
        if (EmptyUtil.isNoEmpty(drafts) && drafts.length > 0) {
            for (DynamicObject draft : drafts) {
                totalAmts = totalAmts.add(draft.getBigDecimal("availableamount"));
            }
        }
        return totalAmts;
    }

    /**
     * 获取供应商分组或项目类型的排序值
     *
     * @return PrimeRuleVal
     */
    public static List<PrimeRuleVal> getProjectOrSupplierSort(String effectEle) {
        // Supplier groups are the default. Only the PROJECTSORT effect element switches to project
        // kinds.
        String entityName = "bd_suppliergroup";
        if (PsdEffectEleEnum.PROJECTSORT.getValue().equals(effectEle)) {
            entityName = "bd_projectkind";
        }
        // The empty filter array loads every record of the chosen entity. Each record becomes a
        // PrimeRuleVal of its name and its id as text. When no record exists the method returns
        // null, not an empty list.
        DynamicObject[] sortDObj = TmcDataServiceHelper.load(entityName, "id,name", new QFilter[]{});
        if (EmptyUtil.isNoEmpty(sortDObj) && sortDObj.length > 0) {
            List<PrimeRuleVal> valList = Arrays.stream(sortDObj).map(v -> new PrimeRuleVal(v.getString("name"), String.valueOf(v.getLong("id")))).collect(Collectors.toList());
            return valList;
        }
        return null;
    }

    /**
     * 转换为PaySchePayInfo对象
     *
     * @param obj 排程单DynamicObject
     * @return PaySchePayInfo对象
     */
    @Deprecated
    public static PaySchePayInfo beanFromDynamicObject(DynamicObject obj) {
        // Copies the schedule bill into a PaySchePayInfo. The only derived values are the cash and
        // draft amounts, which are recomputed when the exchange rate is not 1.
        PaySchePayInfo info = new PaySchePayInfo();
        DynamicObject applyCurrency = obj.getDynamicObject("currency");
        BigDecimal applyAmt = obj.getBigDecimal("applyamt");
        BigDecimal billAmt = obj.getBigDecimal("draftamt");
        BigDecimal scheAmt = obj.getBigDecimal("amount");
        BigDecimal balance = obj.getBigDecimal("balanceamt");
        BigDecimal exchangeRate = obj.getBigDecimal("exchangerate");
        // Share ratios are divided to 23 decimal places, and only the final amounts are rounded,
        // to the apply currency's amtprecision. This keeps most of the rounding loss out of the
        // ratio itself.
        int percentScale = 23;
        int scale = applyCurrency.getInt("amtprecision");
        //待付金额，为0时取申请金额
        BigDecimal waitPayAmt = obj.getBigDecimal("waitpayamt");
        // A zero waitpayamt falls back to applyamt. If applyamt is also zero, waitPayAmt stays
        // zero.
        if (BigDecimal.ZERO.compareTo(waitPayAmt) == 0 && BigDecimal.ZERO.compareTo(applyAmt) != 0) {
            waitPayAmt = applyAmt;
        }
        boolean isFullSche = BigDecimal.ZERO.compareTo(balance) == 0;
        // With an exchange rate of exactly 1, the stored amount and draftamt pass through
        // unchanged. Otherwise each part is replaced by its share of amount + draftamt +
        // balanceamt applied to waitPayAmt.
        boolean isOneRate = BigDecimal.ONE.compareTo(exchangeRate) == 0;
        if (!isOneRate) {
            // totalAmt is the share denominator. When the balance is zero it reduces to scheAmt +
            // billAmt, so a single part's share is 1.
            BigDecimal totalAmt = scheAmt.add(billAmt).add(balance);
            // 已全部排完
            if (isFullSche) {
                // For a fully scheduled cash-only bill, cash takes the whole waitPayAmt with no
                // ratio, so no rounding is involved. The draft-only case mirrors this.
                if (BigDecimal.ZERO.compareTo(scheAmt) != 0 && BigDecimal.ZERO.compareTo(billAmt) == 0) {
                    // 仅排款
                    scheAmt = waitPayAmt;
                    billAmt = BigDecimal.ZERO;
                } else if (BigDecimal.ZERO.compareTo(billAmt) != 0 && BigDecimal.ZERO.compareTo(scheAmt) == 0) {
                    // 仅排票
                    scheAmt = BigDecimal.ZERO;
                    billAmt = waitPayAmt;
                } else if (BigDecimal.ZERO.compareTo(scheAmt) != 0 && BigDecimal.ZERO.compareTo(billAmt) != 0) {
                    // 都不为0 说明是排款排票
                    BigDecimal scheAmtScale = scheAmt.divide(totalAmt, percentScale, RoundingMode.HALF_UP);
                    scheAmt = scheAmtScale.multiply(waitPayAmt).setScale(scale, RoundingMode.HALF_UP);
                    billAmt = waitPayAmt.subtract(scheAmt);
                } else {
                    // A balance of zero with both parts zero means nothing was scheduled, so
                    // payment is refused with a business exception.
                    throw new KDBizException(String.format(ResManager.loadKDString("请先完成排程，再进行付款。", "PayScheHelper_0", "tmc-psd-business", new Object[0]), obj.getString("billno")));
                }
            } else {
                if (BigDecimal.ZERO.compareTo(scheAmt) != 0 && BigDecimal.ZERO.compareTo(billAmt) == 0) {
                    // 排款,需要处理精度
                    BigDecimal scheAmtScale = scheAmt.divide(totalAmt, percentScale, RoundingMode.HALF_UP);
                    scheAmt = waitPayAmt.multiply(scheAmtScale).setScale(scale, RoundingMode.HALF_UP);
                    billAmt = BigDecimal.ZERO;
                } else if (BigDecimal.ZERO.compareTo(billAmt) != 0 && BigDecimal.ZERO.compareTo(scheAmt) == 0) {
                    // 排票需要处理精度
                    scheAmt = BigDecimal.ZERO;
                    BigDecimal billAmtScale = billAmt.divide(totalAmt, percentScale, RoundingMode.HALF_UP);
                    billAmt = waitPayAmt.multiply(billAmtScale).setScale(scale, RoundingMode.HALF_UP);
                } else if (BigDecimal.ZERO.compareTo(scheAmt) != 0 && BigDecimal.ZERO.compareTo(billAmt) != 0) {
                    // 都不为0 说明是排款排票
                    BigDecimal scheAmtScale = scheAmt.divide(totalAmt, percentScale, RoundingMode.HALF_UP);
                    BigDecimal billAmtScale = billAmt.divide(totalAmt, percentScale, RoundingMode.HALF_UP);
                    // 算出汇率后金额
                    scheAmt = scheAmtScale.multiply(waitPayAmt).setScale(scale, RoundingMode.HALF_UP);
                    billAmt = billAmtScale.multiply(waitPayAmt).setScale(scale, RoundingMode.HALF_UP);
                    BigDecimal totalScheAmt = scheAmt.add(billAmt);
                    // 处理精度
                    if (totalScheAmt.abs().compareTo(waitPayAmt.abs()) > 0) {
                        BigDecimal diff = totalScheAmt.subtract(waitPayAmt);
                        if (billAmt.abs().compareTo(diff.abs()) > 0) {
                            billAmt = billAmt.subtract(diff);
                        } else if (scheAmt.abs().compareTo(diff.abs()) > 0) {
                            scheAmt = scheAmt.subtract(diff);
                        } else {
                            throw new KDBizException(String.format(ResManager.loadKDString("%s：异币种精度换算异常。请重新设置排款排票金额。", "PayScheHelper_1", "tmc-psd-business", new Object[0]), obj.getString("billno")));
                        }
                    }
                } else {
                    // Both parts zero while a balance remains also means nothing was scheduled, so
                    // payment is refused.
                    throw new KDBizException(String.format(ResManager.loadKDString("请先完成排程，再进行付款。", "PayScheHelper_0", "tmc-psd-business", new Object[0]), obj.getString("billno")));
                }
            }

        }
        info.setScheAmt(scheAmt);
        info.setDraftBillAmt(billAmt);
        info.setScheId(obj.getLong("id"));
        info.setExpectDate(obj.getDate("expectdate"));
        info.setExpectPayDate(obj.getDate("expectpaydate"));
        info.setBatchPayId(obj.getString("batchpayid"));
        DynamicObject paycurrency = obj.getDynamicObject("paycurrency");
        // Optional references such as paycurrency, fundflowitem and settletype are copied only
        // when set. The business type is copied only together with a settlement type.
        if (null != paycurrency) {
            info.setCurrencyId(paycurrency.getLong("id"));
        }
        info.setApplyCurrencyId(applyCurrency.getLong("id"));
        DynamicObject fundflowitem = obj.getDynamicObject("fundflowitem");
        if (null != fundflowitem) {
            info.setFundUsageId(fundflowitem.getLong("id"));
        }
        DynamicObject settleType = obj.getDynamicObject("settletype");
        if (null != settleType) {
            info.setSettleTypeId(settleType.getLong("id"));
            info.setBusinessType(obj.getString("businesstype"));
        }
        DynamicObject acctBank = obj.getDynamicObject("acctbank");
        String acctBankType = obj.getString("acctbanktype");
        if (null != acctBank) {
            // An acctbanktype of bd_accountbanks marks a bank account, and the institution code
            // and name are copied with its id. Any other type stores the id as a cash account.
            // acctbanktype must be non-null whenever acctbank is set.
            if (acctBankType.equals("bd_accountbanks")) {
                info.setAcctBankId(acctBank.getLong("id"));
                info.setInstitutionCode(obj.getString("institutioncode"));
                info.setInstitutionName(obj.getString("institutionname"));
            } else {
                info.setCashAcctId(acctBank.getLong("id"));
            }
        }
        DynamicObject draftAcctBank = obj.getDynamicObject("draftpayacct");
        // The draft payment account is copied only when present.
        if (EmptyUtil.isNoEmpty(draftAcctBank)) {
            info.setDraftPayAcctId(draftAcctBank.getLong("id"));
        }
        DynamicObject paymentTypeObj = obj.getDynamicObject("paymenttype");
        if (null != paymentTypeObj) {
            info.setPaymentType(paymentTypeObj.getLong("id"));
        }
        info.setSourceBillId(obj.getLong("sourcebillid"));
        info.setSourceBillType(obj.getString("sourcebilltype"));
        info.setSourceEntryId(obj.getString("sourcebillentryid"));
        info.setPayChannel(obj.getString("paymentchannel"));
        info.setDraftPayMethod(obj.getString("draftpaymethod"));
        //  获取票据类型、票据结算方式
        DynamicObject draftSettleType = obj.getDynamicObject("draftsettletype");
        // The draft settlement type supplies both its id and its settlementtype text.
        if (null != draftSettleType) {
            info.setDraftSettleTypeId(draftSettleType.getLong("id"));
            info.setDraftSettleType(draftSettleType.getString("settlementtype"));
        }
        info.setDraftpaychannel(obj.getString("draftpaychannel"));
        DynamicObjectCollection draftBills = obj.getDynamicObjectCollection("draftno");
        // Every draftno row must carry a non-null fbasedataid, since its id is read directly. An
        // empty collection leaves draftBillIds unset.
        if (!draftBills.isEmpty()) {
            List<Long> drafts = draftBills.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            info.setDraftBillIds(drafts);
        }
        info.setApplyAmt(applyAmt);
        info.setScheBalance(balance);
        info.setScheStatus(obj.getString("schedulstatus"));
        info.setBatchSeqNo(obj.getString("batchnum"));
        // The merge flag is true exactly when a batch number is present.
        info.setMergeFlag(!StringUtils.isEmpty(info.getBatchSeqNo()));
        info.setExchangerate(exchangeRate);
        DynamicObject exratetable = obj.getDynamicObject("exratetable");
        if (null != exratetable) {
            info.setExratetableId(exratetable.getLong("id"));
        }
        // 记录付款申请信息
        Set<Long> payIdSet = new HashSet<>();
        Set<Long> payEntryIdSet = new HashSet<>();
        DynamicObjectCollection entryList = obj.getDynamicObjectCollection("entrys");
        // Only entries whose e_billtype is schebill contribute payment ids. The sets remove
        // duplicates, so two entries of one payment request give one id, and the list order
        // follows set iteration rather than entry order.
        for (DynamicObject entry : entryList) {
            String type = entry.getString("e_billtype");
            long payId = entry.getLong("e_payid");
            long entryId = entry.getLong("e_payentryid");
            if ("schebill".equals(type)) {
                payIdSet.add(payId);
                payEntryIdSet.add(entryId);
            }
        }
        info.setPayIdList(new ArrayList<>(payIdSet));
        info.setPayEntryIdList(new ArrayList<>(payEntryIdSet));
        info.setTransferpost(Optional.ofNullable(obj.get("transferpost")).map(o2 -> o2.toString()).orElseGet(() -> ""));
        // Extension plugins for IAssemblySecondaryDevFields may return extra fields for the bill.
        // Null results are dropped, and the first remaining result is cast to a map of field name
        // to value. A non-map result would fail that cast.
        PluginProxy<IAssemblySecondaryDevFields> pluginProxy = PluginProxy.create(IAssemblySecondaryDevFields.class, "kd.sdk.tmc.psd.extpoint.interest.IAssemblySecondaryDevFields");
        List<Object> result = pluginProxy.callReplace(plugin -> plugin.assemblySecondaryDevFields(obj))
                .stream().filter(Objects::nonNull).collect(Collectors.toList());
        logger.info(String.format("处理结果参数：%s", result));
        if (EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get(0))) {
            Object o = result.get(0);
            Map<String, Object> fields = (Map<String, Object>) o;
            info.setSecondaryFields(fields);
        }
        // isbilldibs, the dibsbalance id and the lcarrivalno are copied for the receipt-offset and
        // letter-of-credit paths; the last two only when present.
        info.setIsbilldibs(obj.getBoolean("isbilldibs"));
        DynamicObject receiveObject = obj.getDynamicObject("dibsbalance");
        if (EmptyUtil.isNoEmpty(receiveObject)) {
            info.setReceiveId(receiveObject.getLong("id"));
        }
        String lcArrivalNo = obj.getString("lcarrivalno");
        if (EmptyUtil.isNoEmpty(lcArrivalNo)) {
            info.setLcarrivalNo(lcArrivalNo);
        }
        // 汇票明细：汇票id对应转让金额和登记id
        DynamicObjectCollection draftEntrys = obj.getDynamicObjectCollection("draftinfoentry");
        // Each draft detail entry maps its draft id to its transfer amount and to its registration
        // log id. If a draft appears in two entries, the later entry's values win in both maps.
        if (EmptyUtil.isNoEmpty(draftEntrys)) {
            Map<Long, BigDecimal> draftInfoMap = new HashMap<>(draftEntrys.size());
            Map<Long, Long> draftIdLogIdMap = new HashMap<>(draftInfoMap.size());
            for (DynamicObject draftEntry : draftEntrys) {
                long draftId = getDraftId(draftEntry);
                Long draftLogId = draftEntry.getLong("de_draftlogid");
                BigDecimal transferAmt = draftEntry.getBigDecimal("de_transferamt");
                draftInfoMap.put(draftId, transferAmt);
                draftIdLogIdMap.put(draftId, draftLogId);
            }
            info.setDraftInfoMap(draftInfoMap);
            info.setDraftIdLogIdMap(draftIdLogIdMap);
        }
        logger.info("转换的之后的 PaySchePayInfo 对象为: {}", LoggerPrintHelper.printObjectLoggerByToString(info));
        return info;
    }

    /**
     * 创建退单信息
     *
     * @param obj 排程单DynamicObject
     * @return ChargeBackInfo对象
     */
    public static ChargeBackInfo createChargeBackInfo(DynamicObject obj) {
        // Builds the charge-back payload with the same schebill entry filtering and set
        // de-duplication as beanFromDynamicObject. It adds the schedule id, batch pay id and apply
        // amount.
        BigDecimal applyAmt = obj.getBigDecimal("applyamt");
        ChargeBackInfo info = new ChargeBackInfo();
        Set<Long> payIdSet = new HashSet<>();
        Set<Long> payEntryIdSet = new HashSet<>();
        DynamicObjectCollection entryList = obj.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entryList) {
            String type = entry.getString("e_billtype");
            long payId = entry.getLong("e_payid");
            long entryId = entry.getLong("e_payentryid");
            if ("schebill".equals(type)) {
                payIdSet.add(payId);
                payEntryIdSet.add(entryId);
            }
        }
        info.setScheId(obj.getLong("id"));
        info.setBatchPayId(obj.getString("batchpayid"));
        info.setPayIdList(new ArrayList<>(payIdSet));
        info.setPayEntryIdList(new ArrayList<>(payEntryIdSet));
        info.setApplyAmt(applyAmt);

        logger.info("创建的退单信息为: {}", LoggerPrintHelper.printObjectLoggerByToString(info));
        return info;
    }


    @Deprecated
    public static List<Long> transDyObjCollection2List(DynamicObjectCollection doc) {
        // Reads fbasedataid_id from each row of a multi-select collection. An empty collection
        // gives an empty list, and the list follows row order.
        List<Long> ids = new ArrayList<>();
        if (doc.isEmpty()) {
            return ids;
        }
        for (DynamicObject doObj : doc) {
            ids.add(doObj.getLong("fbasedataid_id"));
        }
        return ids;
    }

    /**
     * Both values are JSON arrays of draft ids as text, and null counts as empty. Drafts only in
     * the old value are released and drafts only in the new value are locked, while drafts in both
     * stay untouched. Example: old [1,2] and new [2,3] release {1} and then lock {3}.
     */
    public static void changeDraftLockCache(Object oldValue, Object newValue, String pageId) {

        Set<Long> calDraftnoIdSet = new HashSet<>(10);

        List<Long> oldDraftnoIdList = Optional.ofNullable(oldValue).map(o -> JSON.parseArray(o.toString(), Long.class)).orElseGet(ArrayList::new);
        List<Long> newDraftnoIdList = Optional.ofNullable(newValue).map(o -> JSON.parseArray(o.toString(), Long.class)).orElseGet(ArrayList::new);

        //旧值有、新值没有的汇票，从锁定缓存中释放
        calDraftnoIdSet.clear();
        calDraftnoIdSet.addAll(oldDraftnoIdList);
        calDraftnoIdSet.removeAll(newDraftnoIdList);
        new DraftBillLockCache(pageId).release(calDraftnoIdSet);

        //新值有、旧值没有的汇票，放入锁定缓存
        calDraftnoIdSet.clear();
        calDraftnoIdSet.addAll(newDraftnoIdList);
        calDraftnoIdSet.removeAll(oldDraftnoIdList);
        new DraftBillLockCache(pageId).lock(calDraftnoIdSet);
    }

    @Deprecated
    public static List<Object> getBillTypeIdList(String settlementType) {
        // Looks up bill types by the settlementtype text alone and returns their primary keys.
        DynamicObject[] dynObjWithId = TmcDataServiceHelper.load("cdm_billtype", "id", new QFilter[]{new QFilter("settlementtype", "=", settlementType)});
        return Arrays.stream(dynObjWithId).map(DataEntityBase::getPkValue).collect(Collectors.toList());
    }

    public static List<Object> getBillTypeIdList(String settlementType, Long settlementTypeId) {
        DynamicObject[] dynObjWithId = null;
        // First looks for bill types linked to the given settlement type record. Only when there
        // are none does it fall back to matching the settlementtype text, among bill types with no
        // linked record. Bill types bound to a different settlement record are therefore never
        // picked up by text. The result can be empty.
        dynObjWithId = TmcDataServiceHelper.load("cdm_billtype", "id", new QFilter[]{new QFilter("settlementtypebd.fbasedataid.id", "=", settlementTypeId)});
        if (dynObjWithId.length == 0) {
            dynObjWithId = TmcDataServiceHelper.load("cdm_billtype", "id", new QFilter[]{new QFilter("settlementtype", "=", settlementType), QFilter.isNull("settlementtypebd.fbasedataid.id")});
        }

        return Arrays.stream(dynObjWithId).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toList());
    }

    public static void changeDraftLock(List<DraftLockInfo> lockInfoList) {
        // A null or empty list sends nothing. Otherwise the whole list goes as one JSON payload to
        // the cdm LockDraftService changeBillLockInfo method, and no reply is read.
        if (CollectionUtils.isEmpty(lockInfoList)) {
            return;
        }
        DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService", "changeBillLockInfo", JSON.toJSONString(lockInfoList));
    }


    public static List<LockResult> lockDraft(List<DraftAmountLockInfo> draftAmountLockInfos) {
        // Returns null for empty input rather than an empty list, so callers must check for null.
        // Otherwise the JSON reply of lockBillsByLog is parsed into one LockResult per element.
        if (CollectionUtils.isEmpty(draftAmountLockInfos)) {
            return null;
        }
        String result = (String) DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService", "lockBillsByLog", JSON.toJSONString(draftAmountLockInfos));
        return JSON.parseArray(result, LockResult.class);
    }


    public static List<LockResult> updateDraft(List<DraftAmountLockInfo> draftAmountLockInfos) {
        // Same contract as lockDraft, but it calls updateBillsByLog to change existing draft
        // holds.
        if (CollectionUtils.isEmpty(draftAmountLockInfos)) {
            return null;
        }
        String result = (String) DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService", "updateBillsByLog", JSON.toJSONString(draftAmountLockInfos));
        return JSON.parseArray(result, LockResult.class);
    }


    @Deprecated
    public static void releaseOrLockDraft(List<DraftLockInfo> lockInfoList) {
        // A null or empty list is ignored. Otherwise the list is sent as JSON to
        // lockOrReleaseBill, and any reply is ignored.
        if (CollectionUtils.isEmpty(lockInfoList)) {
            return;
        }
        DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService", "lockOrReleaseBill", JSON.toJSONString(lockInfoList));
    }

    @Deprecated
    public static void releaseReceiveBills(List<JSONObject> releaseOrLockReceiveBills) {
        // The list's toString joins each JSONObject's JSON text inside brackets, so the cash
        // service receives a JSON array as a string. An empty list sends nothing.
        if (CollectionUtils.isEmpty(releaseOrLockReceiveBills)) {
            return;
        }
        DispatchServiceHelper.invokeBizService("fi", "cas", "receiveBillSynUse", "releaseReceiveBill", releaseOrLockReceiveBills.toString());
    }


    public static void lockReceiveBills(List<JSONObject> releaseOrLockReceiveBills) {
        // Same payload rules as releaseReceiveBills, but it calls lockReceiveBill.
        if (CollectionUtils.isEmpty(releaseOrLockReceiveBills)) {
            return;
        }
        DispatchServiceHelper.invokeBizService("fi", "cas", "receiveBillSynUse", "lockReceiveBill", releaseOrLockReceiveBills.toString());
    }


    /**
     * 获取有效的规则
     */
    @Deprecated
    public static QFilter getPrimeRuleFiler(long orgId) {
        // A rule is valid when it is enabled, its enabledate is on or before today, and it either
        // lists orgId in u_entry.u_org or applies to all orgs.
        QFilter dateFilter = new QFilter("enabledate", "<=", DateUtils.getDataFormat(DateUtils.getCurrentDate(), false));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter orgFilter = new QFilter("u_entry.u_org", "=", orgId);
        QFilter allOrgFilter = new QFilter("faceallorg", "=", "1");
        return dateFilter.and(enableFilter).and(orgFilter.or(allOrgFilter));
    }

    /**
     * 获取合并规则
     */
    public static DynamicObject getCombineRule(Long orgId) {
        // Loads the org's combine rules together with their field name and value entries. When
        // several exist the first loaded one is returned, and when none exist it returns null.
        DynamicObject[] combineRules = TmcDataServiceHelper.load("psd_autocombinerule", "org,entryentity,entryentity.feildname,entryentity.feildvalue", new QFilter[]{new QFilter("org", "=", orgId)});
        if (combineRules.length > 0) {
            return combineRules[0];
        }
        return null;
    }


    /**
     *
     * @param isLock true:过账时，解锁汇票占用，冻结汇票金额。false:驳回，撤销单据时
     * @param draftInfo 汇票明细
     * @return 汇票锁定明细
     */
    public static DraftAmountLockSubInfo getReleaseLockInfo(DynamicObject paysche, boolean isDraftBook, boolean isLock, DynamicObject draftInfo, boolean isOld) {
        // The property names depend on the bill entity and on isOld. New-style cas_paybill reads
        // transamount, draftbilllogid and draftbillinfo, and new-style psd_schedulebill reads
        // de_transferamt, de_draftlogid and de_draftinfo. Every other case reads amount and
        // de_draftinfo.
        String transferAmtProp = "amount";
        String draftLogIdProp = "";
        // 票据信息字段名称
        String draftInfoMeta = "de_draftinfo";
        if (paysche.getDataEntityType().getName().equals("cas_paybill") && !isOld) {
            transferAmtProp = "transamount";
            draftLogIdProp = "draftbilllogid";
            draftInfoMeta = "draftbillinfo";
        } else if (paysche.getDataEntityType().getName().equals("psd_schedulebill") && !isOld) {
            transferAmtProp = "de_transferamt";
            draftLogIdProp = "de_draftlogid";
        }
        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();

        // Exactly one marker is set. A lock gets the PROCESS trade status, while a release gets
        // the DELETE operate type.
        if (isLock) {
            draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
        } else {
            draftAmountLockSubInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
        }

        // 设置业务交易类型 关联付款，背书支付
        String billTrade = "relatedpay";
        // The trade type is endorse for draft-book payments and relatedpay otherwise.
        if (isDraftBook) {
            billTrade = "endorse";
        }

        draftAmountLockSubInfo.setBillTrade(billTrade);
        // 设置票据id  de_draftinfo draftbillinfo
        long draftId = 0;
        BigDecimal transferAmt = BigDecimal.ZERO;
        // In the new layouts the draft field may hold a loaded object or a bare id. In the old
        // layout draftInfo is the draft record itself, so its own id is used.
        if (!isOld) {
            Object draftInfoObj = draftInfo.get(draftInfoMeta);
            if (draftInfoObj instanceof DynamicObject) {
                draftId = draftInfo.getDynamicObject(draftInfoMeta).getLong("id");
            } else {
                draftId = draftInfo.getLong(draftInfoMeta);
            }
        } else {
            draftId = draftInfo.getLong("id");
        }

        draftAmountLockSubInfo.setBillId(draftId);
        // 设置处理金额 transferamt transamount
        transferAmt = Optional.ofNullable(draftInfo.getBigDecimal(transferAmtProp)).map(o -> o).orElseGet(() -> BigDecimal.ZERO);

        draftAmountLockSubInfo.setDealAmount(transferAmt);

        // Only the new layouts carry a registration log id, so old-layout locks leave it unset.
        if (!isOld) {
            // 设置登记信息ID draftbilllogid draftlogid
            Long draftLogId = draftInfo.getLong(draftLogIdProp);
            draftAmountLockSubInfo.setBillLogId(draftLogId);
        }
        return draftAmountLockSubInfo;
    }

    /**
     * 获取从付款退单释放预占汇票
     */
    public static DraftLockInfo getPayToSchChangeLockInfo(Long backPayBillId, Long paySchId) {

        // Moves draft holds from a returned payment bill back to a schedule: the payment bill is
        // the source and the schedule is the target. The payment bill must exist, because the
        // first loaded element is read without a check.
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        draftLockInfo.setSourceBillId(backPayBillId);
        draftLockInfo.setSourceBillType("cas_paybill");
        draftLockInfo.setTargetBillId(paySchId);
        draftLockInfo.setTargetBillType("psd_schedulebill");

        DynamicObject[] payBills = BusinessDataServiceHelper.load(
                "cas_paybill",
                "id,billno,draftbill,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.transamount,cas_draftinfo.draftbilllogid,",
                new QFilter[]{new QFilter("id", "=", backPayBillId)}
        );
        DynamicObject payBill = payBills[0];
        String number = payBill.getString("billno");
        draftLockInfo.setBizBillNo(number);

        DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
        List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);

        // Detail entries are preferred, because they carry the transfer amount and log id of each
        // draft, and each entry becomes a PROCESS sub-info.
        if (EmptyUtil.isNoEmpty(draftInfoEntrys)) {
            // 汇票明细分录
            for (DynamicObject draftInfoEntry : draftInfoEntrys) {
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                long billId = draftInfoEntry.getDynamicObject("draftbillinfo").getLong("id");
                BigDecimal transamount = draftInfoEntry.getBigDecimal("transamount");
                long draftbilllogid = draftInfoEntry.getLong("draftbilllogid");

                draftAmountLockSubInfo.setBillId(billId);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setDealAmount(transamount);
                draftAmountLockSubInfo.setBillLogId(draftbilllogid);
                draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
            }
        } else {
            // 无汇票明细分录时，按汇票多选字段取汇票金额
            DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
            List<Long> draftIDList = new ArrayList<>(8);
            for (DynamicObject draftno : newDrafts) {
                long draftId = draftno.getDynamicObject("fbasedataid").getLong("id");
                draftIDList.add(draftId);
            }
            DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", draftIDList)});
            Map<Long, BigDecimal> idAndAmountMap = draftArr.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getBigDecimal("amount")));

            for (DynamicObject newDraft : newDrafts) {
                DynamicObject draftDy = newDraft.getDynamicObject("fbasedataid");
                long draftBillId = draftDy.getLong("id");
                BigDecimal amount = idAndAmountMap.get(draftBillId);
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(draftBillId);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setDealAmount(amount);
                draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
            }
        }
        // An empty result leaves the lock info's sub-info list unset.
        if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList)) {
            draftLockInfo.setLockSubInfoList(draftAmountLockSubInfoList);
        }
        return draftLockInfo;
    }


    /**
     * 获取从排程单转付款单的汇票锁定变更信息
     */
    public static DraftLockInfo getSchToPayChangeLockInfo(Long backPayBillId, Long paySchId) {

        // Builds the reverse transfer, from schedule to payment bill. Despite its name,
        // backPayBillId here becomes the target payment bill id.
        DraftLockInfo draftLockInfo = new DraftLockInfo();

        draftLockInfo.setTargetBillId(backPayBillId);
        draftLockInfo.setTargetBillType("cas_paybill");
        draftLockInfo.setSourceBillId(paySchId);
        draftLockInfo.setSourceBillType("psd_schedulebill");

        // loadSingle loads the whole schedule bill, including its draftinfoentry rows, by id.
        DynamicObject sourceBillDy = BusinessDataServiceHelper.loadSingle(paySchId, "psd_schedulebill");
        String number = sourceBillDy.getString("billno");
        draftLockInfo.setBizBillNo(number);

        DynamicObjectCollection psdDraftinfoDOC = sourceBillDy.getDynamicObjectCollection("draftinfoentry");
        // Each draft entry becomes a PROCESS sub-info with its transfer amount and log id. addAll
        // requires getLockSubInfoList to return a modifiable list.
        if (EmptyUtil.isNoEmpty(psdDraftinfoDOC)) {
            List<DraftAmountLockSubInfo> releaseDraftLockInfos = new ArrayList<>(psdDraftinfoDOC.size());
            for (DynamicObject draftInfo : psdDraftinfoDOC) {
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                long draftId = getDraftId(draftInfo);
                BigDecimal transAmount = draftInfo.getBigDecimal("de_transferamt");
                long draftbilllogid = draftInfo.getLong("de_draftlogid");
                draftAmountLockSubInfo.setDealAmount(transAmount);
                draftAmountLockSubInfo.setBillLogId(draftbilllogid);
                draftAmountLockSubInfo.setBillId(draftId);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                releaseDraftLockInfos.add(draftAmountLockSubInfo);
            }
            draftLockInfo.getLockSubInfoList().addAll(releaseDraftLockInfos);
        }
        return draftLockInfo;
    }

    /**
     * 兼容汇票字段为对象或id两种取值
     *
     * @param draftInfo 汇票明细
     * @return 汇票id
     */
    public static long getDraftId(DynamicObject draftInfo) {
        // The de_draftinfo field can hold a loaded draft object or only its id. Either way the
        // draft id is returned.
        long draftId = 0;
        Object draftInfoObj = draftInfo.get("de_draftinfo");
        if (draftInfoObj instanceof DynamicObject) {
            draftId = draftInfo.getDynamicObject("de_draftinfo").getLong("id");
        } else {
            draftId = draftInfo.getLong("de_draftinfo");
        }
        return draftId;
    }

    /**
     * 释放汇票
     */
    public static void releaseDraft(PayScheCalcModel newScheData) {
        // A null or empty draft list means nothing to release.
        if (newScheData.getPayScheDraftInfos() == null || newScheData.getPayScheDraftInfos().size() == 0) {
            return;
        }
        List<PayScheDraftInfo> payScheDraftInfos = newScheData.getPayScheDraftInfos();
        DraftLockInfo draftLockInfo = new DraftLockInfo();

        List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
        // 需要释放的汇票
        List<DraftLockInfo> waitReleaseDraftInfos = new ArrayList<>(2);
        // Each scheduled draft becomes a DELETE endorse sub-info carrying its transfer amount and
        // registration log id.
        for (PayScheDraftInfo payScheDraftInfo : payScheDraftInfos) {

            DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
            draftAmountLockSubInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
            // 背书，释放占用
            draftAmountLockSubInfo.setBillTrade("endorse");
            draftAmountLockSubInfo.setBillId(payScheDraftInfo.getDraftId());
            draftAmountLockSubInfo.setDealAmount(payScheDraftInfo.getTransferAmt());
            draftAmountLockSubInfo.setBillLogId(payScheDraftInfo.getDraftLogId());
            draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
        }
        // All sub-infos go into one DraftLockInfo sourced from the schedule id. Its type and
        // number come from the e_sourcebilltype and e_billno calc properties, which must be
        // strings.
        draftLockInfo.setSourceBillType((String) newScheData.getCalcPropVal("e_sourcebilltype"));
        draftLockInfo.setBizBillNo((String) newScheData.getCalcPropVal("e_billno"));
        draftLockInfo.setSourceBillId(newScheData.getScheId());
        draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
        waitReleaseDraftInfos.add(draftLockInfo);

        // 释放预占
        DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
        // The release goes through DraftLockServiceHelper as a one-element list.
        draftLockServiceHelper.releaseOrLockDraft(waitReleaseDraftInfos);
    }


    /**
     * 更新信用证到单分录的操作类型
     *
     * @param payBillArrivalNos key为付款单号，value为到单编号
     */
    public static void updateLcOperateType(Map<String, String> payBillArrivalNos, String operateType) {
        // An empty map returns at once, and the map itself must be non-null.
        if (payBillArrivalNos.size() == 0) {
            return;
        }
        // Loads lc_arrival bills whose arrivalno matches any value in the map, along with their
        // entries.
        DynamicObject[] arrBills = TmcDataServiceHelper.load("lc_arrival", SELECT_FIELDS, new QFilter[]{new QFilter("arrivalno", "in", payBillArrivalNos.values())});
        // 同一到单可能有多个分录匹配，用Set去重
        Set<DynamicObject> updateArrivals = new HashSet<>(payBillArrivalNos.size());
        for (DynamicObject arrBill : arrBills) {
            String billNo = arrBill.getString("arrivalno");
            DynamicObjectCollection entries = arrBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                String payBillNo = entry.getString("payno");
                String compareLcNo = payBillArrivalNos.get(payBillNo);
                // An entry is updated when its payment number maps to an arrival number contained
                // in this bill's arrivalno. This is a substring test, not equality, so the value
                // A1 also matches arrival A12.
                if (!StringUtils.isEmpty(compareLcNo) && billNo.contains(compareLcNo)) {
                    entry.set("operatetype", operateType);
                    updateArrivals.add(arrBill);
                }
            }
        }
        // Each changed arrival bill is saved once in a single batch. Nothing is saved when no
        // entry matched.
        if (updateArrivals.size() > 0) {
            TmcDataServiceHelper.save(updateArrivals.toArray(new DynamicObject[]{}));
        }
    }

    /**
     * 排除界面分录中已选的汇票，本次已选的除外
     */
    public static QFilter getSelectedDraftFilter(IDataModel nodel, List<Long> draftIdList, QFilter qFilter) {
        // Collects the drafts picked in e_draftno on every entryentity row of the form, skipping
        // empty rows. The primary keys are cast to Long.
        DynamicObjectCollection entryList = nodel.getEntryEntity("entryentity");
        Set<Long> selectedDraftIds = new HashSet<>(entryList.size());
        for (DynamicObject entry : entryList) {
            DynamicObjectCollection draftnoList = entry.getDynamicObjectCollection("e_draftno");
            Set<Long> draftnoIds = draftnoList.stream().filter(v -> v.getDynamicObject("fbasedataid") != null).map(v -> (Long) v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
            if (draftnoIds.size() == 0) {
                continue;
            }
            selectedDraftIds.addAll(draftnoIds);
        }
        // When no row holds a draft, the filter is returned without a new clause.
        if (selectedDraftIds.size() == 0) {
            return qFilter;
        }

        // Each id of draftIdList is contained in draftIdList, so all of them leave the exclusion
        // set, and the current row's own drafts remain selectable.
        if (EmptyUtil.isNoEmpty(draftIdList) && draftIdList.size() > 0) {
            List<Long> excludeIdList = new ArrayList<>();
            for (Long lockedBill : draftIdList) {
                if (draftIdList.contains(lockedBill)) {
                    excludeIdList.add(lockedBill);
                }
            }
            //在已选集合中排除上面选中的。
            if (excludeIdList.size() > 0) {
                selectedDraftIds.removeAll(excludeIdList);
            }
        }

        logger.info("====PayScheCalcBasePlugin::lockedBillIdSet sql:{}", LoggerPrintHelper.printCollectionLogger(selectedDraftIds));
        // The not in clause is added only when some other row's drafts remain to exclude.
        if (selectedDraftIds.size() > 0) {
            qFilter.and(new QFilter("id", "not in", selectedDraftIds));
        }
        return qFilter;
    }
}
