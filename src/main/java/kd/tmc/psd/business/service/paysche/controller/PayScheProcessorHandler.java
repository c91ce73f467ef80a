/*
 * Handles the summary stage of payment schedule processing for one processor. loadProcessor
 * fetches the processor's schedule rows through the inherited payScheService and hands them to
 * initData; later calls read rows back from dataRepository by sum node. The combine, cancel,
 * clear-fields and transfer-amount actions each wrap a service call in an anonymous
 * PayScheFormOperate run by the inherited doScheFormOperate. A SumScheService built from the
 * processor id and the view's org, period type and dimension type supplies sum data and dimension
 * details. Failures are reported through the view's showErrorMessage, after which loadProcessor
 * and preCombine return null.
 */
package kd.tmc.psd.business.service.paysche.controller;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.IPayScheProcessorView;
import kd.tmc.psd.business.service.paysche.ISumScheService;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessorInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSumData;
import kd.tmc.psd.business.service.paysche.service.impl.SumScheService;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumScheInfo;

// 付款计划汇总处理类
public class PayScheProcessorHandler extends PayScheCalcBaseHandler<PayScheSumData>{
    private static final Log logger = LogFactory.getLog(PayScheProcessorHandler.class);
    private Long processorId;
    private SumScheService sumScheService;
    private IPayScheProcessorView<PayScheSumData> view;
    /**
     * Starts as an empty map with capacity 4, and setTransDraftAmounts replaces it whole.
     * updateTransferAmt reads the field only when its operation runs, so the setter must be called
     * first for new amounts to take effect.
     */
    private Map<Long, BigDecimal> transDraftAmounts = new HashMap<>(4);

    /**
     * The view must be non-null: its page id, org id, period type and dimension type are all read
     * here.
     */
    public PayScheProcessorHandler(IPayScheProcessorView<PayScheSumData> view, Long processorId){
        super(view.getPageId());
        this.view = view;
        this.processorId = processorId;
        this.sumScheService = new SumScheService(processorId, view.getOrgId(),
                view.getPeriodTypeId(), view.getDimType());
    }

    @Override
    protected IPayScheProcessorView<PayScheSumData> getView() {
        return view;
    }

    @Override
    protected ISumScheService<PayScheSumData> getSumScheService() {
        return sumScheService;
    }

    /**
     * On failure, shows the service's errors and returns null without loading anything. On
     * success, loads the rows and returns the dimension type held by sumScheService.
     */
    public String loadProcessor(){
        PayScheProcessResult<List<PayScheCalcModel>> result = payScheService.loadProcessor(processorId);
        if(!result.isSuccess()){
            view.showErrorMessage(result.getErrMsgList());
            return null;
        }
        initData(result.getResult());
        return sumScheService.getDimType();
    }
    @Override
    public void loadScheDataList(Long sumId){
        // The current sum node is recorded before its rows are read and pushed to the view.
        dataRepository.setCurrSumId(sumId);
        List<PayScheCalcModel> scheDataList = dataRepository.getScheDataList(sumId);
        view.updateScheDataList(scheDataList, true);
    }
    // 合并前过滤掉不可合并的数据
    public List<PayScheCalcModel> preCombine(List<String> combinePropList){
        List<PayScheCalcModel> allScheDataList = dataRepository.getAllScheDataList();

        // Only rows with an empty batch number and an empty getEntrustPayId are candidates. Rows
        // already in a batch never reach the service's property-based filter.
        List<PayScheCalcModel> nonCombineData = allScheDataList.stream().filter(o-> EmptyUtil.isEmpty(o.getBatchnum()))
                .filter(p -> EmptyUtil.isEmpty(p.getEntrustPayId())).collect(Collectors.toList());
        PayScheProcessResult<List<PayScheCalcModel>> preCombineResult = payScheService.filterCombineData(combinePropList, nonCombineData);
        if(preCombineResult.isSuccess()){
            return preCombineResult.getResult();
        }
        // Callers must handle the null returned once the errors are shown.
        view.showErrorMessage(preCombineResult.getErrMsgList());
        return null;
    }

    // 检查是否需要拆分
    public boolean checkSplit(Long sumId, Long scheId){
        // Expects the row for scheId under sumId; if none is found, get(0) throws.
        List<PayScheCalcModel> scheDataList = dataRepository.getScheDataList(sumId, Collections.singletonList(scheId));
        PayScheProcessResult<Boolean> result = payScheService.checkSplit(scheDataList.get(0));
        // Errors are shown on failure, but the service's result is still returned.
        if(!result.isSuccess()){
            view.showErrorMessage(result.getErrMsgList());
        }
        return result.getResult();
    }
    // 检查合并数据
    public boolean checkCombine(boolean isSubmit){
        List<PayScheCalcModel> allCombineDataList = getAllCombineDataList();
        // With no combined rows, the service is not called and true is returned. Otherwise the
        // message list is shown whatever the outcome.
        if(allCombineDataList.size() > 0){
            PayScheProcessResult<Boolean> result = payScheService.checkCombine(allCombineDataList, isSubmit);
            getView().showErrorMessage(result.getErrMsgList());
            return result.getResult();
        }
        return true;
    }

    public PayScheSumData getSumScheData(Long sumId){
        // The sum info is passed to fixSumScheData together with its current rows before it is
        // returned.
        PayScheSumData sumInfo = dataRepository.getScheSumInfo(sumId);
        List<PayScheCalcModel> scheDataList = dataRepository.getScheDataList(sumId);
        sumScheService.fixSumScheData(sumInfo, scheDataList);
        return sumInfo;
    }

    public Tuple<Boolean, String> manualCombine(Long sumId, List<Long> scheIdList){
        PayScheProcessResult<Tuple<Boolean, String>> result = doScheFormOperate(new PayScheFormOperate<PayScheSumData, Tuple<Boolean, String>>(sumId, scheIdList,
                ResManager.loadKDString("合并", "PayScheProcessorHandler_10", "tmc-psd-business")) {
            @Override
            PayScheProcessResult<Tuple<Boolean, String>> doOperate(List<PayScheSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                // Passes null as the combine number, where the combine handler passes the first
                // sum entry's number.
                return payScheService.manualCombine(scheDataList, null);
            }
        });

        return result.getResult();
    }

    public void manualUniqueCombine(Long sumId, List<Long> scheIdList){
        doScheFormOperate(new PayScheFormOperate<PayScheSumData, Void>(sumId, scheIdList,
                ResManager.loadKDString("统一合并项", "PayScheProcessorHandler_17", "tmc-psd-business")) {
            @Override
            PayScheProcessResult<Void> doOperate(List<PayScheSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.manualUniqueCombine(scheDataList, null);
            }
        });
    }

    public void cancelCombine(List<Long> scheIdList){
        // The name-only constructor makes this a whole-document operation with no sum node, so the
        // ids to cancel travel only in the captured scheIdList.
        doScheFormOperate(new PayScheFormOperate<PayScheSumData, Void>(ResManager.loadKDString("取消合并", "PayScheProcessorHandler_18", "tmc-psd-business")) {
            @Override
            PayScheProcessResult<Void> doOperate(List<PayScheSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.cancelCombine(scheDataList, scheIdList);
            }
        });
    }

    public void cleanFiled(PayScheProcessorInfo payScheProcessorInfo){
        // The no-argument constructor gives a whole-document, unnamed operation.
        doScheFormOperate(new PayScheFormOperate<PayScheSumData, Void>() {
            @Override
            PayScheProcessResult<Void> doOperate(List<PayScheSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.cleanField(scheDataList, payScheProcessorInfo);
            }
        });
    }

    public void updateTransferAmt(List<PayScheDraftInfo> payScheDraftInfos){
        doScheFormOperate(new PayScheFormOperate<PayScheSumData, Void>() {

            @Override
            void filterScheData(List<PayScheCalcModel> scheDataList){
                super.filterScheData(scheDataList);
                // 需要更新的计划单
                List<PayScheCalcModel> waitUpdateCalcModels = new ArrayList<>(payScheDraftInfos.size());
                for(PayScheDraftInfo payScheDraftInfo : payScheDraftInfos){
                    Long payScheId = payScheDraftInfo.getPayScheId();
                    Optional<PayScheCalcModel> firstScheModelOp = scheDataList.stream().filter(o->payScheId.compareTo(o.getScheId()) == 0).findFirst();
                    if(firstScheModelOp.isPresent()){
                        PayScheCalcModel calcModel = firstScheModelOp.get();
                        waitUpdateCalcModels.add(calcModel);
                        if(calcModel.isArchiveMerger()){
                            Optional<PayScheCalcModel> trueScheModelOp = scheDataList.stream().filter(o->calcModel.getBatchnum().equals(o.getBatchnum()))
                                    .filter(o->o.isMasterData()).findFirst();
                            if(trueScheModelOp.isPresent()){
                                waitUpdateCalcModels.add(trueScheModelOp.get());
                            }
                        }
                    }
                }
                // The same list object is cleared and refilled rather than replaced, since
                // reassigning the parameter would not reach the caller.
                scheDataList.clear();
                if(EmptyUtil.isNoEmpty(waitUpdateCalcModels)){
                    scheDataList.addAll(waitUpdateCalcModels);
                }
            }
            @Override
            PayScheProcessResult<Void> doOperate(List<PayScheSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.updateTransferAmt(payScheDraftInfos, scheDataList, transDraftAmounts);
            }
        });
    }

    public boolean isSumSche(){
        return sumScheService.isSumSche();
    }

    public SumScheInfo getSumScheInfo(long sumId, String dimType){
        PayScheSumData sumData = dataRepository.getScheSumInfo(sumId);
        // Takes the sum node's dimension value and asks the service for details under the given
        // dimension type.
        return sumScheService.getSumScheInfo(dimType, sumData.getDimVal());
    }

    /**
     * Replaces the whole map; updateTransferAmt calls made after this pass the new map to the
     * service.
     */
    public void setTransDraftAmounts(Map<Long, BigDecimal> transDraftAmounts) {
        this.transDraftAmounts = transDraftAmounts;
    }
}
