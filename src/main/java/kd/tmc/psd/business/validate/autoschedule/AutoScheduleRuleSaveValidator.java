/*
 * Validates auto schedule rules before saving in three steps. Each rule's expiry date must not
 * fall before its enable date. Its validity period must not overlap other enabled stored rules of
 * the same scope. Its one-key scheduling entries must carry consistent ratios and rules. The scope
 * check picks one path for the whole batch: if no rule lists an org, it compares against enabled
 * org-less rules; otherwise it compares against enabled rules sharing an org, with PayScheHelper
 * deciding org and date overlap. Batch rules are excluded from both queries by id, and
 * checkEntryOneKeySche runs last whatever the earlier results.
 */
package kd.tmc.psd.business.validate.autoschedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.common.helper.PayScheHelper;

/**
 * 付款计划-自动排程规则服务校验器
 * 
 */
public class AutoScheduleRuleSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        Set<Long> orgIds = new HashSet<>(16);
        List<Long> autoRuleIds = new ArrayList<>(dataEntities.length);
        // The first pass over the batch checks dates and gathers every applied org id and rule id;
        // an error here does not stop the later checks.
        Arrays.stream(dataEntities).forEach(v -> {
            DynamicObject rule = v.getDataEntity();
            Date enableDate = rule.getDate("enabledate");
            Date expiredDate;
            if (enableDate != null && (expiredDate = rule.getDate("expireddate")) != null) {
                // Both dates are cut to the day before comparing, so an expiry later on the same
                // day as the enable date passes, while an expiry one day before the enable date
                // fails.
                if (DateUtils.truncateDate(expiredDate).before(DateUtils.truncateDate(enableDate))) {
                    addErrorMessage(v, ResManager.loadKDString("失效时间不能小于启用时间。", "AutoScheduleRuleSaveValidator_8", "tmc-psd-business", new Object[0]));
                }
            }

            DynamicObjectCollection applyOrgs = rule.getDynamicObjectCollection("orgentryentity");
            // The org column may hold a loaded object or a bare id, and both become the id; any
            // other value maps to null.
            Set<Long> applyOrgIds = applyOrgs.stream().filter(Objects::nonNull).map(o -> {
                Object obj = o.get("org");
                if (obj instanceof DynamicObject) {
                    return ((DynamicObject)obj).getLong("id");
                } else if (obj instanceof Long) {
                    return (Long)obj;
                } else {
                    return null;
                }
            }).collect(Collectors.toSet());

            // 统计组织id；
            orgIds.addAll(applyOrgIds);
            // Ids of the rules being saved are excluded from the queries below, so no rule is
            // compared with its own stored record.
            autoRuleIds.add(rule.getLong("id"));
        });

        // This path runs only when no rule in the batch lists any org.
        if (0 == orgIds.size()) {
            // 适用组织为空的规则，需要校验所有组织为空的规则是否有效期间重叠。
            DynamicObjectCollection validateAutoRules = QueryServiceHelper.query("psd_autoschedule_rule", "name,number,orgentryentity.org,enabledate,expireddate", new QFilter[] {
                new QFilter("id", "not in", autoRuleIds), QFilter.isNull("orgentryentity.org.id"), new QFilter("enable", "=", "1"),
                PayScheHelper.buildAutoRuleEffDateFilter()});
            // Each rule in the batch is matched against the org-less rules found, and a rule gets
            // at most one error on this path.
            if (0 < validateAutoRules.size()) {
                // 判断更新的规则集合的有效期，是否跟查询出来的规则有效期重叠。
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    boolean needShowTips = Boolean.FALSE;
                    DynamicObject newRule = dataEntity.getDataEntity();
                    for (DynamicObject validateAutoRule : validateAutoRules) {
                        if (PayScheHelper.effDateIsCoincident(newRule, validateAutoRule)) {
                            needShowTips = Boolean.TRUE;
                            break;
                        }
                    }
                    if (needShowTips) {
                        // 提示有效时间重叠的规则编号。
                        String name = validateAutoRules.stream().filter(rule -> PayScheHelper.effDateIsCoincident(newRule, rule)).map(rule -> rule.getString("number")).collect(Collectors.joining(","));
                        addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("系统中适用组织为空的规则(%s)，有效时间存在重叠。", "AutoScheduleRuleSaveValidator_7", "tmc-psd-business", new Object[0]), name));
                    }
                }
            }

        } else {
            // Loads enabled stored rules sharing at least one of the batch's orgs. Unlike the
            // org-less path, the query has no effective-date filter, so each overlap is decided by
            // effDateIsCoincident.
            DynamicObject[] validateAutoRules = BusinessDataServiceHelper.load("psd_autoschedule_rule", "name,number,orgentryentity.org,enabledate,expireddate", new QFilter[] {
                new QFilter("id", "not in", autoRuleIds), new QFilter("orgentryentity.org.id", "in", orgIds), new QFilter("enable", "=", "1"),});
            if (0 < validateAutoRules.length) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject newRule = dataEntity.getDataEntity();
                    // Every loaded rule is checked without a break, so one saved rule can collect
                    // several errors, one for each clashing stored rule.
                    for (DynamicObject validateRule : validateAutoRules) {

                        // 判断组织是否相同，然后判断有效期是否重叠。
                        String sameOrgName = PayScheHelper.hadSameOrg(newRule, validateRule);
                        // 有相同的组织，且有效期内有交集；
                        if (sameOrgName != null) {
                            // sameOrgName is the name of an org both rules apply to, and it fills
                            // the first placeholder of the message.
                            if (PayScheHelper.effDateIsCoincident(newRule, validateRule)) {
                                String tipsFmt = ResManager.loadKDString("组织“%1$s”启用状态的自动排程规则“%2$s”与“%3$s”存在启用期间重叠，请调整启用日期范围。", "PSD-E-842811", "tmc-psd-business",
                                    new Object[0]);
                                addErrorMessage(dataEntity, String.format(tipsFmt, sameOrgName, validateRule.getString("name"), newRule.getString("name")));
                            }
                        }
                    }
                }
            }
        }

        // 校验一键排程字段。
        checkEntryOneKeySche(dataEntities);
    }

    /**
     * Checks only entries flagged onekeysche. A null ratio counts as zero, and compareTo makes
     * 1.00 equal to 1. Each failure breaks out of the entry loop, so each rule gets at most one
     * error.
     */
    private void checkEntryOneKeySche(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject rule = dataEntity.getDataEntity();
            DynamicObjectCollection entryList = rule.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryList) {
                boolean oneKeySche = entry.getBoolean("onekeysche");
                if (!oneKeySche) {
                    continue;
                }
                BigDecimal scheRadio = org.apache.commons.lang3.ObjectUtils.defaultIfNull(entry.getBigDecimal("scheradio"), BigDecimal.ZERO);
                BigDecimal scheDraftRadio = org.apache.commons.lang3.ObjectUtils.defaultIfNull(entry.getBigDecimal("schedraftradio"), BigDecimal.ZERO);
                // At least one ratio must be exactly 1: scheradio 0.5 with schedraftradio 0.5
                // fails here, while scheradio 1 with schedraftradio 0 moves on.
                if (BigDecimal.ONE.compareTo(scheDraftRadio) != 0 && BigDecimal.ONE.compareTo(scheRadio) != 0) {
                    // The doubled percent signs become single literal percent signs after
                    // String.format.
                    String msgFmt =
                        ResManager.loadKDString("保存失败,开启一键自动排程时,仅支持全额100%%排款或全额100%%排票,请重新确认规则项【%s】。", "AutoScheduleRuleSaveValidator_10", "tmc-psd-business", new Object[0]);
                    addErrorMessage(dataEntity, String.format(msgFmt, entry.getString("e_rulename")));
                    break;
                } else if (BigDecimal.ONE.compareTo(scheRadio) == 0 && entry.get("rowchengtrule") == null) {
                    // A full payment ratio needs a payment rule in rowchengtrule.
                    String msgFmt = ResManager.loadKDString("保存失败,排款100%%时,规则项【%s】的排款规则不允许为空。",
                        "AutoScheduleRuleSaveValidator_11", "tmc-psd-business", new Object[0]);
                    addErrorMessage(dataEntity, String.format(msgFmt, entry.getString("e_rulename")));
                    break;
                } else {
                    // Any ticket rule that is set must have billpaytype draftpay, even when
                    // schedraftradio is not 1; for example, scheradio 1 with a ticket rule of
                    // another type fails.
                    DynamicObject ticketRule = entry.getDynamicObject("rowticketrule");
                    if (BigDecimal.ONE.compareTo(scheDraftRadio) == 0 && ticketRule == null) {
                        String msgFmt = ResManager.loadKDString("保存失败,排票100%%时,规则项【%s】的排票规则不允许为空。", "AutoScheduleRuleSaveValidator_12", "tmc-psd-business",
                            new Object[0]);
                        addErrorMessage(dataEntity, String.format(msgFmt, entry.getString("e_rulename")));
                        break;
                    } else if (ticketRule != null && !"draftpay".equals(ticketRule.getString("billpaytype"))) {
                        String msg = ResManager.loadKDString("保存失败,一键排程进行全额排票时仅支持选择 票据付款方式=开票付款 的排票规则,请确认。", "AutoScheduleRuleSaveValidator_13",
                            "tmc-psd-business", new Object[0]);
                        addErrorMessage(dataEntity, msg);
                        break;
                    }
                }
            }
        }
    }
}
