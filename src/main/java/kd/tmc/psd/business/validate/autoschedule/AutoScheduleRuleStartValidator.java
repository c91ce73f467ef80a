/*
 * Checks auto schedule rules being enabled. A rule whose enable value is already "1" passes, and
 * one whose expiry is before the current date is rejected. Any other rule must not have a validity
 * period overlapping another enabled rule of the same scope. Org ids and rule ids from the whole
 * batch drive one up-front load of enabled rules that share an org, and rules with orgs are
 * compared against that load. A rule with no orgs runs its own query for enabled org-less rules.
 * Each rule gets at most one error.
 */
package kd.tmc.psd.business.validate.autoschedule;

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
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.helper.PayScheHelper;

/**
 * 付款计划-自动排程规则启用校验器
 * 
 */
public class AutoScheduleRuleStartValidator extends AbstractTmcBizOppValidator {
    /**
     * Stored enable value of an enabled rule, used both as a query filter and to skip rules that
     * are already enabled.
     */
    private static final String ENABLE = "1";

    /**
     * Fields requested for each entity being validated, covering the id, date, org and name reads
     * below.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<String>();
        lst.add("id");
        lst.add("enabledate");
        lst.add("expireddate");
        lst.add("orgentryentity");
        lst.add("org");
        lst.add("name");
        return lst;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> autoRuleIds = new HashSet<>(16);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject rule = dataEntity.getDataEntity();
            DynamicObjectCollection applyOrgs = rule.getDynamicObjectCollection("orgentryentity");
            // Rules with no org rows add nothing, so orgIds stays empty when the whole batch is
            // org-less.
            if (EmptyUtil.isNoEmpty(applyOrgs)) {
                orgIds.addAll(applyOrgs.stream().filter(Objects::nonNull).map(o -> {
                    return o.getDynamicObject("org").getLong("id");
                }).collect(Collectors.toSet()));
            }
            autoRuleIds.add(rule.getLong("id"));
        });
        // 查询适用组织相同且已启用的其他规则。
        DynamicObject[] autoRuleList =
            BusinessDataServiceHelper.load("psd_autoschedule_rule", "enable,number,name,orgentryentity.org,enabledate,expireddate", new QFilter[] {
                new QFilter("id", "not in", autoRuleIds), new QFilter("orgentryentity.org.id", "in", orgIds), new QFilter("enable", "=", ENABLE),});

        // The rule list loaded above serves every rule in this loop that lists orgs, and that
        // query excludes this batch's rules by id.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String status = info.getString("enable");
            if (!ENABLE.equals(status)) {
                // 已经启用就不限制了；
                Date expiredDate = info.getDate("expireddate");
                // The expiry is compared as stored, without cutting it to the day. An expired rule
                // gets only this error and skips the overlap checks.
                if (expiredDate != null && expiredDate.before(DateUtils.getCurrentDate())) {
                    String msg = ResManager.loadKDString("失效时间小于当前时间,无法启用。", "AutoScheduleRuleSaveValidator_9", "tmc-psd-business",
                        new Object[0]);
                    addErrorMessage(dataEntity, msg);
                    continue;
                }

                DynamicObjectCollection applyOrgs = info.getDynamicObjectCollection("orgentryentity");
                Set<Long> applyOrgIds = applyOrgs.stream().filter(Objects::nonNull).map(o -> {
                    return o.getDynamicObject("org").getLong("id");
                }).collect(Collectors.toSet());
                // An empty org set means the rule applies to every org, so it is compared only
                // with other org-less rules.
                if (applyOrgIds.isEmpty()) {
                    // 当前自动排程规则适用组织为空，即适用全部组织，查询所有空的适用组织进行对比。
                    DynamicObjectCollection autoruleList =
                        QueryServiceHelper.query("psd_autoschedule_rule", "enable,number,name,orgentryentity,enabledate,expireddate", new QFilter[] {
                            QFilter.isNull("orgentryentity.org.id"), new QFilter("enable", "=", ENABLE), PayScheHelper.buildAutoRuleEffDateFilter()});
                    // This query runs again for each org-less rule in the batch, and the first
                    // overlap found ends the search, so only its number is reported.
                    for (DynamicObject autorule : autoruleList) {
                        boolean effDateIsCoincident = PayScheHelper.effDateIsCoincident(info, autorule);
                        if (effDateIsCoincident) {
                            String errorMessage = String.format(
                                ResManager.loadKDString("系统中适用组织为空的规则(%s)，有效时间存在重叠。", "AutoScheduleRuleSaveValidator_7", "tmc-psd-business", new Object[0]),
                                autorule.getString("number"));
                            addErrorMessage(dataEntity, errorMessage);
                            break;
                        }
                    }
                } else {
                    if (EmptyUtil.isNoEmpty(autoRuleList)) {
                        for (DynamicObject oldRule : autoRuleList) {
                            // Only the first stored rule that shares an org and overlaps in time
                            // is reported, because the loop breaks after it.
                            String sameOrgName = PayScheHelper.hadSameOrg(info, oldRule);
                            if (sameOrgName != null && PayScheHelper.effDateIsCoincident(info, oldRule)) {
                                addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("组织“%1$s”启用状态的自动排程规则“%2$s”与“%3$s”存在启用期间重叠，请调整启用日期范围。", "PSD-E-842811", "tmc-psd-business",
                                        new Object[0]),
                                    sameOrgName, oldRule.getString("name"), info.getString("name")));
                                break;
                            }
                        }
                    }
                }
            }
        }

    }
}
