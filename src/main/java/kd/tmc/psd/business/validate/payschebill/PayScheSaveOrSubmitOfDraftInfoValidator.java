/*
 * Validates draft details of the schedule models passed as a serialized string in the operation
 * option "key_payschemodel"; when that value is empty, nothing is checked. Models without draft
 * details are dropped, and so are batched models that are not archive merges. Each remaining model
 * must have no empty transfer amount. Unless a model is flagged isBillDibs, its amounts must also
 * be non-negative and sum to its bill amount. A model stops at its first failing rule, and every
 * error is attached to the first data entity.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;

/**
 * 保存或提交时，触发票面信息校验
 */
public class PayScheSaveOrSubmitOfDraftInfoValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        String cacheDateStr = getOption().getVariableValue("key_payschemodel", "");
        if (EmptyUtil.isNoEmpty(cacheDateStr)) {
            //1.校验金额不能小于0
            List<PayScheCalcModel> scheDataList = PayScheCalcModel.deserializeList(cacheDateStr);
            //筛选出票面信息不为空的排程单,同一排程单合办字段相同时只校验综合生成的排程单

            scheDataList = scheDataList.stream().filter((o) -> EmptyUtil.isNoEmpty(o.getPayScheDraftInfos()))
                    .filter((o) -> o.isArchiveMerger() || EmptyUtil.isEmpty(o.getBatchnum()))
                    .collect(Collectors.toList());
            for (PayScheCalcModel payScheCalcModel : scheDataList) {
                // Label used in messages: merged models are named by batch number, for example
                // "BatchNo=B01", and all others by schedule number.
                String mark = payScheCalcModel.isArchiveMerger() ? String.format("BatchNo=%s", payScheCalcModel.getBatchnum()) : payScheCalcModel.getScheNumber();

                Optional<PayScheDraftInfo> anyEmptyTransferAmtOp = payScheCalcModel.getPayScheDraftInfos().stream()
                        .filter(o -> EmptyUtil.isEmpty(o.getTransferAmt())).findAny();
                // Runs first because the negative check and the sum below need a value in every
                // amount.
                if (anyEmptyTransferAmtOp.isPresent()) {
                    addErrorMessage(extendedDataEntities[0], String.format(ResManager.loadKDString(
                            "%s 排程单对应的票面信息内的票据转让金额必须大于0",
                            "PayScheSaveOfDraftInfoValidator_1", "tmc-psd-business"), mark));
                    continue;
                }

                //支持全部走电子待打包的，不校验0
                if (!payScheCalcModel.isBillDibs()) {
                    //1.排票金额与票面信息转让金额相等
                    BigDecimal draftBillAmt = payScheCalcModel.getDraftBillAmt();
                    // A missing bill amount counts as zero, so any non-zero transfer total will
                    // then mismatch.
                    if (EmptyUtil.isEmpty(draftBillAmt)) {
                        draftBillAmt = BigDecimal.ZERO;
                    }
                    List<PayScheDraftInfo> payScheDraftInfos = payScheCalcModel.getPayScheDraftInfos();
                    // Gathers every negative amount so they all appear in one message, one per
                    // line; zero passes this step.
                    List<PayScheDraftInfo> lessZeroTransferAmtModel = payScheDraftInfos.stream().filter((o) -> BigDecimal.ZERO.compareTo(o.getTransferAmt()) > 0).collect(Collectors.toList());
                    if (!lessZeroTransferAmtModel.isEmpty()) {
                        String errMsg = lessZeroTransferAmtModel.stream().map((draftinfo) -> {
                            String draftErrMsg = String.format(ResManager.loadKDString(
                                    "%1$s 排程单对应票面信息转让金额不能小于0，当前金额为 %2$s，请修改",
                                    "PayScheSaveOfDraftInfoValidator_3", "tmc-psd-business"), mark, draftinfo.getTransferAmt());
                            return draftErrMsg;
                        }).collect(Collectors.joining("\r\n"));
                        addErrorMessage(extendedDataEntities[0], errMsg);
                        continue;
                    }
                    // Adds all transfer amounts starting from zero; none can be empty here because
                    // the earlier check already stopped such models.
                    BigDecimal draftTransferAmtSum = payScheCalcModel.getPayScheDraftInfos().stream()
                            .filter(Objects::nonNull)
                            .map(PayScheDraftInfo::getTransferAmt)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    // compareTo ignores scale, so 300.00 equals 300; a bill amount of 300 with
                    // transfers of 100 and 150, which sum to 250, is rejected.
                    if (draftBillAmt.compareTo(draftTransferAmtSum) != 0) {
                        addErrorMessage(extendedDataEntities[0], String.format(ResManager.loadKDString(
                                "%s 排程单对应的票面信息内的票据转让金额与排票金额不相等，请修改",
                                "PayScheSaveOfDraftInfoValidator_2", "tmc-psd-business"), mark));
                    }
                }
            }
        }

    }
}
