/*
 * Rejects a submit when a payment schedule line carried in the operation option has an expected
 * payment date earlier than today. validate reads the serialized model list from the
 * "key_payschemodel" option variable and does nothing when it is empty. Otherwise it deserializes
 * the list into PayScheCalcModel entries and checks each one against the current date.
 */
package kd.tmc.psd.business.validate.payscheprocessor;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;

/**
 * <h3> 提交时对预期付款日期校验</h3>
 * 预期付款日期不能早于当前日期
 */
public class PayScheProcSubmitExpectDateValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        String cacheDateStr = getOption().getVariableValue("key_payschemodel", "");
        if (EmptyUtil.isNoEmpty(cacheDateStr)) {
            editFormValidate(cacheDateStr, extendedDataEntities);
        }

    }

    private void editFormValidate(String cacheDateStr, ExtendedDataEntity[] extendedDataEntities) {
        List<PayScheCalcModel> scheDataList = PayScheCalcModel.deserializeList(cacheDateStr);
        // All errors are attached to the first data entity, whichever model line they come from.
        validateExpectDate(scheDataList, extendedDataEntities[0]);
    }

    /**
     * 校验预期日期是否合理
     */
    private void validateExpectDate(List<PayScheCalcModel> scheDataList, ExtendedDataEntity entity) {
        for (PayScheCalcModel payScheCalcModel : scheDataList) {
            //排程单号
            String billno = payScheCalcModel.getScheNumber();
            //排程金额
            BigDecimal scheAmt = payScheCalcModel.getScheAmt();
            //草稿单金额
            BigDecimal draftBillAmt = payScheCalcModel.getDraftBillAmt();
            // 排程金额和草稿单金额都为0，不用校验预期付款日期
            if (scheAmt.compareTo(BigDecimal.ZERO) == 0 && draftBillAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // Only lines with a non-zero schedule amount or draft bill amount reach this point:
            // scheAmt 0 with draftBillAmt 0 is skipped, while scheAmt 0 with draftBillAmt 50 is
            // checked.
            Date expectDate = payScheCalcModel.getExpectDate();
            // before is strict, so an expected date equal to the current date passes; only an
            // earlier one adds the error naming the schedule number.
            if (DateUtils.getDataFormat(expectDate, true).before(DateUtils.getCurrentDate())) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号“%s”的排程付款日期不能早于当前日期。",
                        "PayScheProcSubmitValidator_18", "tmc-psd-business", new Object[0]),
                        billno));
            }

        }
    }


}
