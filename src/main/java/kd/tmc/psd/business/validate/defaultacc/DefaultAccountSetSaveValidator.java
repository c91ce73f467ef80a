/*
 * Validates saves of default account settings: each entity's comma-separated effect-reason value
 * must contain the organization value, and no two entry rows may share the same condition key. The
 * key is built from the row's org id plus its sorted currency, bank type and payment bill type
 * ids. getSelector adds the entry and its org, currency and bank type fields to the parent's field
 * list so that validate can read them.
 */
package kd.tmc.psd.business.validate.defaultacc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.psd.common.enums.EffectReasonEnum;

/**
* @description 保存校验：一，影响因素必须包含组织；
* 二，控制重复行：组织+币别+银行类别+付款单类型，去重，不允许保存，提示明确行号；
*/
public class DefaultAccountSetSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Appends to the list returned by the parent rather than building a new one, so the parent's
     * fields stay selected.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entryentity");
        selector.add("entryentity.org");
        selector.add("entryentity.currency");
        selector.add("entryentity.banktype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject dyObj = dataEntity.getDataEntity();

            String effectReason = dyObj.getString("effectreason");
            // A null value fails outright; otherwise the string is split on commas and one token
            // must equal the org enum value exactly, so a value "a,b" is checked as the two tokens
            // "a" and "b".
            if (effectReason == null || !(new ArrayList<>(Arrays.asList(effectReason.split(","))).contains(EffectReasonEnum.ORG.getValue()))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("影响因素组织不可取消。", "DefaultAccountSetSaveValidator_1", "tmc-psd-business", new Object[0]));
            }

            DynamicObjectCollection entryData = dyObj.getDynamicObjectCollection("entryentity");
            // Maps each condition key to the index of the most recent row that produced it; it is
            // rebuilt for every entity, so duplicates are only detected within one bill.
            Map<String, Integer> uniqueMap = new HashMap<>(5);
            for (int i = 0; i < entryData.size(); i++) {
                StringBuilder sb = new StringBuilder();
                DynamicObject currObj = entryData.get(i);
                // Rows without an org are skipped entirely, so they never take part in the
                // duplicate check.
                if (currObj.get("org") != null) {
                    Object orgPkValue = currObj.getDynamicObject("org").getPkValue();
                    sb.append(orgPkValue.toString());
                    DynamicObjectCollection currencyColl = currObj.getDynamicObjectCollection("currency");
                    // An empty or missing collection appends nothing, so two rows with the same
                    // org and no currencies produce equal keys and clash.
                    if (currencyColl != null && currencyColl.size() > 0) {
                        // Ids are sorted so selection order does not matter: currencies picked as
                        // {2,1} and {1,2} both give "1,2"; the sort is by string, so "10" comes
                        // before "9".
                        List<String> currencyIdList = currencyColl.stream().map(e -> e.getString("fbasedataid.id")).sorted(String::compareTo).collect(Collectors.toList());
                        sb.append("|currency:").append(String.join(",", currencyIdList));
                    }
                    DynamicObjectCollection bankColl = currObj.getDynamicObjectCollection("banktype");
                    if (bankColl != null && bankColl.size() > 0) {
                        List<String> bankIdList = bankColl.stream().map(e -> e.getString("fbasedataid.id")).sorted(String::compareTo).collect(Collectors.toList());
                        sb.append("|banktype:").append(String.join(",", bankIdList));
                    }

                    DynamicObjectCollection payBillType = currObj.getDynamicObjectCollection("paybilltype");
                    if (payBillType != null && payBillType.size() > 0) {
                        List<String> payBillTypeIdList = payBillType.stream().map(e -> e.getString("fbasedataid.id")).sorted(String::compareTo).collect(Collectors.toList());
                        sb.append("|paybilltype:").append(String.join(",", payBillTypeIdList));
                    }

                    // put returns the index previously stored for the key: if rows 0 and 2 match,
                    // the message reads row 3 against row 1, and a later fourth match would be
                    // reported against row 3, not row 1.
                    Integer sameRowIndex = uniqueMap.put(sb.toString(), i);
                    if (sameRowIndex != null) {
                        addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("第%1$s行与第%2$s行条件重复，请修改。请确保账户映射条件不重复。",
                                        "DefaultAccountSetSaveValidator_0", "tmc-psd-business", new Object[0])
                                , i + 1, sameRowIndex + 1));
                    }
                }
            }
        }

    }
}
