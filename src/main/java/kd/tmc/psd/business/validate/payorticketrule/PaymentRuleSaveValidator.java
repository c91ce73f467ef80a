/*
 * Enforces one enabled payment rule per organization. For each rule being saved that is not
 * disabled, it queries psd_payment_rule for another enabled rule with the same org, excluding the
 * rule itself by id, and adds an error naming the org when one exists.
 */
package kd.tmc.psd.business.validate.payorticketrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description 排票规则保存校验：同一组织只能存在一条可用状态的规则
*/
public class PaymentRuleSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject queue = dataEntity.getDataEntity();
            // An enable value of "0" skips the check, so a disabled rule can be saved no matter
            // how many enabled ones its org has.
            if ("0".equals(queue.getString("enable"))) {
                continue;
            }
            DynamicObject org = queue.getDynamicObject("org");
            QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
            QFilter enableQf = new QFilter("enable", "=", 1);
            // Excluding the record's own id keeps an already-saved enabled rule from matching
            // itself when it is saved again.
            QFilter idQf = new QFilter("id", "!=", queue.getPkValue());
            orgFilter.and(idQf);
            // exists returns true as soon as any psd_payment_rule row satisfies all the filters
            // together.
            Boolean isExist = QueryServiceHelper.exists("psd_payment_rule", new QFilter[] {orgFilter, enableQf, idQf});
            if (isExist) {
                addErrorMessage(dataEntity, ResManager.loadKDString("组织“%s”已存在可用状态的排票规则，请检查。", "PaymentRuleSaveValidator_0", "tmc-psd-business", org.getString("name")));
            }
        }
    }
}
