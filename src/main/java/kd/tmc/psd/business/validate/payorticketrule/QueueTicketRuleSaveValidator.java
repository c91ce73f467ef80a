/*
 * Checks ticket-queue rule saves. When both due-range bounds are filled, the end must not be
 * earlier than the begin. When the draft account type is the redefine value, a default account is
 * required. The two checks are independent, so one entity can receive both messages.
 */
package kd.tmc.psd.business.validate.payorticketrule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.DraftAccountTypeEnum;

public class QueueTicketRuleSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * 设置操作所需的字段
     */
    @Override
    public List<String> getSelector() {
        // Adds the two range bounds, the account type and the default account to the parent's
        // fields, because validate reads exactly these.
        List<String> selector = super.getSelector();
        //排票规则的单据参数
        selector.add("bookbegin");
        selector.add("bookend");
        selector.add("draftaccounttype");
        selector.add("defaultaccount");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject queue = dataEntity.getDataEntity();
            String beginDateStr = queue.getString("bookbegin");
            String endDateStr = queue.getString("bookend");
            // The range is compared only when both bounds are filled; if either is empty, no range
            // error is possible.
            if (EmptyUtil.isNotEmpty(beginDateStr) && EmptyUtil.isNotEmpty(endDateStr)) {
                // The bounds are stored as strings and compared as integers, so a non-numeric
                // value makes parseInt throw NumberFormatException; begin "30" with end "10" gives
                // an error, while equal values pass.
                int beginDate = Integer.parseInt(beginDateStr);
                int endDate = Integer.parseInt(endDateStr);
                if (endDate < beginDate) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("票据到期截止区间应晚于票据到期开始区间。", "QueueTicketRuleSaveValidator_1", "tmc-psd-business", new Object[0]));
                }
            }

            String draftAccountType = queue.getString("draftaccounttype");
            // The default account is required only for the redefine type; every other type skips
            // the check.
            if (StringUtils.equals(draftAccountType, DraftAccountTypeEnum.REDEFINE.getValue())){
                if(EmptyUtil.isEmpty(queue.getDynamicObject("defaultaccount"))){
                    addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“账户默认取值”。", "QueueTicketRuleSaveValidator_2", "tmc-psd-business", new Object[0]));
                }
            }
        }
    }
}
