/*
 * Lets a user split one original payment schedule row into several rows that must add up to it.
 * The constructor binds a view and the original row's calculation model, and builds a
 * SplitSumScheService from that model; getView and getSumScheService return these to the base
 * handler. initSplitData seeds the list with a first row made from the original. The insert, batch
 * insert and delete methods each pass an anonymous PayScheFormOperate to the inherited
 * doScheFormOperate, whose doOperate receives the current summary and schedule lists. New rows go
 * straight into the schedule list, while rows to drop are handed back through
 * setNeedDeleteDataList.
 */
package kd.tmc.psd.business.service.paysche.controller;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.psd.business.service.paysche.IPayScheProcessorView;
import kd.tmc.psd.business.service.paysche.ISumScheService;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSplitSumData;
import kd.tmc.psd.business.service.paysche.service.impl.SplitSumScheService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 拆分的数据处理类
 */
public class PayScheSplitHandler extends PayScheCalcBaseHandler<PayScheSplitSumData> {

    private SplitSumScheService splitSumScheService;
    private IPayScheProcessorView<PayScheSplitSumData> view;
    /**
     * Reference for every check. Its applyAmt is the total the split rows must reach and the sign
     * they must share. Its scheId marks the row deleteSplitData refuses to remove.
     */
    private PayScheCalcModel originData;//原单的计算数据对象

    public PayScheSplitHandler(IPayScheProcessorView<PayScheSplitSumData> view, PayScheCalcModel originData) {
        super(view.getPageId());
        this.view = view;
        this.originData = originData;
        this.splitSumScheService = new SplitSumScheService(originData);
    }

    @Override
    protected IPayScheProcessorView<PayScheSplitSumData> getView() {
        return this.view;
    }

    @Override
    protected ISumScheService<PayScheSplitSumData> getSumScheService() {
        return this.splitSumScheService;
    }

    /**
     * 初始化一条拆分数据
     */
    public void initSplitData(){
        // When this fails, nothing is loaded and only the error list is shown.
        PayScheProcessResult<PayScheCalcModel> result = payScheService.createSplitOriginData(originData);
        if (result.isSuccess()){
            // The row is wrapped in an ArrayList because Collections.singletonList is fixed-size,
            // so the list given to initData can still grow.
            super.initData(new ArrayList<>(Collections.singletonList(result.getResult())));
            this.loadScheDataList(0L);
        }else {
            view.showErrorMessage(result.getErrMsgList());
        }
    }

    /**
     * 根据数据信息校验
     * @return 校验结果
     */
    public boolean validateSplitInfo(){
        // An empty list sums to zero, so it passes the balance check only when the original amount
        // is zero.
        List<PayScheCalcModel> splitDataList = this.getAllScheDataList();

        boolean isAmtZero = false;//拆分金额为0
        boolean hasDiffSymbol = false;//拆分的金额的符号存在与原单不一致的情况
        BigDecimal splitAmtSum = BigDecimal.ZERO;
        for (PayScheCalcModel calcModel : splitDataList){
            BigDecimal applyAmt = calcModel.getApplyAmt();
            if (BigDecimal.ZERO.compareTo(applyAmt) == 0){
                isAmtZero = true;
            }
            // 检查是否与原单方向一致
            if (applyAmt.multiply(originData.getApplyAmt()).compareTo(BigDecimal.ZERO) < 0){
                hasDiffSymbol = true;
            }
            splitAmtSum = splitAmtSum.add(applyAmt);
        }
        // compareTo is used, so 100.00 and 100 match. Example: original 100 with rows 60 and 40
        // sums to 100 and passes; rows 120 and -20 also sum to 100 but fail the sign check.
        boolean isBalanceZero = splitAmtSum.compareTo(originData.getApplyAmt()) == 0;

        List<String> errMsgList = new ArrayList<>();
        if (!isBalanceZero){
            errMsgList.add(ResManager.loadKDString("拆分余额不为0","PayScheSplitHandler_0", "tmc-psd-business"));
        }
        if (isAmtZero){
            errMsgList.add(ResManager.loadKDString("拆分单据中，拆分金额不可为0。","PayScheSplitHandler_1", "tmc-psd-business"));
        }
        if (hasDiffSymbol){
            errMsgList.add(ResManager.loadKDString("拆分单据中，拆分金额应与原申请金额符号相同。","PayScheSplitHandler_2", "tmc-psd-business"));
        }
        // All three checks run before anything is reported, so one call can show several messages
        // together.
        if (errMsgList.size() > 0){
            view.showErrorMessage(errMsgList);
            return false;
        }
        return true;
    }

    /**
     * 添加一条拆分数据
     */
    public void insertSplitData(){
        super.doScheFormOperate(new PayScheFormOperate<PayScheSplitSumData,PayScheCalcModel>(0L, ResManager.loadKDString("新增拆分行", "PayScheSplitHandler_3", "tmc-psd-business")) {
            @Override
            PayScheProcessResult<PayScheCalcModel> doOperate(List<PayScheSplitSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                PayScheProcessResult<PayScheCalcModel> splitResult = payScheService.split(originData);
                if (splitResult.isSuccess()){
                    scheDataList.add(splitResult.getResult());
                }else {
                    getView().showErrorMessage(splitResult.getErrMsgList());
                }
                return splitResult;
            }
        });
    }


    /**
     * 批量添加拆分行
     * @param needInsertAmtList 需要生成的拆分金额列表
     */
    public void batchInsertSplitData(List<BigDecimal> needInsertAmtList){
        // A null or empty list returns before any form operation starts.
        if (CollectionUtils.isEmpty(needInsertAmtList)){
            return;
        }
        // The operation title is null here, while the single-row insert passes a loaded label.
        super.doScheFormOperate(new PayScheFormOperate<PayScheSplitSumData, PayScheCalcModel>(0L, (String) null) {
            @Override
            PayScheProcessResult<PayScheCalcModel> doOperate(List<PayScheSplitSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                // Kept apart from scheDataList so a failure can name just the rows this call
                // added.
                List<PayScheCalcModel> successList = new ArrayList<>(needInsertAmtList.size());
                PayScheCalcModel resultData = null;
                for (BigDecimal insertAmt : needInsertAmtList){
                    PayScheProcessResult<PayScheCalcModel> splitResult = payScheService.split(originData, insertAmt);
                    if (splitResult.isSuccess()){
                        successList.add(splitResult.getResult());
                        scheDataList.add(splitResult.getResult());
                        if (resultData == null){
                            resultData = splitResult.getResult();
                        }
                    }else {
                        // Stops at the first failing amount. Rows already added in this call are
                        // marked for deletion, and later amounts are never tried. Example: for
                        // amounts 30, 20, 50 where 20 fails, the 30 row is returned in
                        // needDeleteDataList and 50 is skipped.
                        splitResult.setNeedDeleteDataList(successList);
                        return splitResult;
                    }
                }
                return new PayScheProcessResult<>(resultData);
            }
        });
    }

    /**
     * 删除拆分行
     * @param scheIdList 待删除的拆分数据id列表
     */
    public void deleteSplitData(List<Long> scheIdList){
        super.doScheFormOperate(new PayScheFormOperate<PayScheSplitSumData,Void>(0L, ResManager.loadKDString("删除拆分行", "PayScheSplitHandler_4", "tmc-psd-business")) {
            @Override
            PayScheProcessResult<Void> doOperate(List<PayScheSplitSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                PayScheProcessResult<Void> result = new PayScheProcessResult<>();
                //要删除的数据
                List<PayScheCalcModel> waitRemoveDataList = scheDataList.stream().filter(o -> scheIdList.contains(o.getScheId())).collect(Collectors.toList());
                boolean isContainOriginData = waitRemoveDataList.stream().anyMatch(o -> originData.getScheId().equals(o.getScheId()));
                // The origin check comes first, so a selection including the original row reports
                // only that error, even if it covers every row.
                if (isContainOriginData){
                    result.addErrorMessage(ResManager.loadKDString("无法删除第一行数据(拆分源单)。","PayScheSplitHandler_5", "tmc-psd-business"));
                }else if (scheDataList.size() == waitRemoveDataList.size()){
                    result.addErrorMessage(ResManager.loadKDString("无法删除全部数据。","PayScheSplitHandler_6", "tmc-psd-business"));
                }else{
                    // Rows are not removed here; they are handed back on the result.
                    result.setNeedDeleteDataList(waitRemoveDataList);
                }
                return result;
            }
        });
    }
}
