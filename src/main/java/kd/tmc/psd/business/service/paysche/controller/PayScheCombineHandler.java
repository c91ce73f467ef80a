/*
 * Drives the combine step of payment schedule processing for one page. The constructor builds a
 * CombineSumScheService from the combine mode and the property list. Each combine action wraps a
 * call on the inherited payScheService inside an anonymous PayScheFormOperate, which the inherited
 * doScheFormOperate runs. initCombineData primes the service and hands the rows to initData before
 * any mode-driven action runs. Actions that call sumDataList.get(0) take their combine number from
 * the first sum entry they receive. validateCombineInfo and getCombineResult end the step: the
 * first stops on unresolved error counts, and the second builds the final ordered list.
 */
package kd.tmc.psd.business.service.paysche.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.psd.business.service.paysche.IPayScheProcessorView;
import kd.tmc.psd.business.service.paysche.ISumScheService;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheCombineSumData;
import kd.tmc.psd.business.service.paysche.service.impl.CombineSumScheService;
import kd.tmc.psd.common.enums.PsdCombineModeEnum;

public class PayScheCombineHandler extends PayScheCalcBaseHandler<PayScheCombineSumData>{
    /**
     * Built once in the constructor from the combine mode and property list, and handed out
     * through getSumScheService.
     */
    private CombineSumScheService combineSumScheService;
    private IPayScheProcessorView<PayScheCombineSumData> view;
    private PsdCombineModeEnum combineMode;

    /**
     * The view must be non-null, because its page id is read for the super call before any field
     * is set.
     */
    public PayScheCombineHandler(IPayScheProcessorView<PayScheCombineSumData> view, PsdCombineModeEnum combineMode, List<String> combinePropList){
        super(view.getPageId());
        this.combineMode = combineMode;
        this.combineSumScheService = new CombineSumScheService(combineMode, combinePropList);
        this.view = view;
    }

    /**
     * The service is primed with the rows before initData receives the same list. After that,
     * AUTO_COMBINE runs autoCombine, VIEW_COMBINE runs checkCombine with isSubmit, and any other
     * mode stops once the data is loaded.
     */
    public void initCombineData(List<PayScheCalcModel> scheDataList, boolean isSubmit){
        payScheService.initCombineData(scheDataList);
        initData(scheDataList);

        if(combineMode == PsdCombineModeEnum.AUTO_COMBINE){
            autoCombine();
        }else if(combineMode == PsdCombineModeEnum.VIEW_COMBINE){
            checkCombine(isSubmit);
        }
    }

    public void autoCombine(){
        // Uses the name-only constructor, so the operation is whole-document with no sum node, and
        // the sum list is not read.
        doScheFormOperate(new PayScheFormOperate<PayScheCombineSumData, Void>(ResManager.loadKDString("自动合并", "PayScheCombineHandler_0", "tmc-psd-business")) {
            @Override
            PayScheProcessResult<Void> doOperate(List<PayScheCombineSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.autoCombine(scheDataList);
            }
        });
    }

    public void checkCombine(boolean isSubmit){
        doScheFormOperate(new PayScheFormOperate<PayScheCombineSumData, Boolean>(ResManager.loadKDString("检查合并项", "PayScheCombineHandler_1", "tmc-psd-business")) {
            @Override
            PayScheProcessResult<Boolean> doOperate(List<PayScheCombineSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.checkCombine(scheDataList, isSubmit);
            }
        });
    }

    /**
     * The operation is scoped to sumId and scheIdList, so it is not whole-document, and the tuple
     * the service produced is returned to the caller.
     */
    public Tuple<Boolean, String> manualCombine(Long sumId, List<Long> scheIdList){
        PayScheProcessResult<Tuple<Boolean, String>> result = doScheFormOperate(new PayScheFormOperate<PayScheCombineSumData, Tuple<Boolean, String>>(sumId, scheIdList,
                ResManager.loadKDString("合并", "PayScheCombineHandler_2", "tmc-psd-business")) {
            @Override
            PayScheProcessResult<Tuple<Boolean, String>> doOperate(List<PayScheCombineSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                // Expects at least one sum entry; an empty list throws IndexOutOfBoundsException
                // here. The entry's combine number goes to the service.
                PayScheCombineSumData sumData = sumDataList.get(0);
                return payScheService.manualCombine(scheDataList, sumData.getCombineNum());
            }
        });

        return result.getResult();
    }

    public void manualUniqueCombine(Long sumId, List<Long> scheIdList){
        doScheFormOperate(new PayScheFormOperate<PayScheCombineSumData, Void>(sumId, scheIdList,
                ResManager.loadKDString("统一合并项", "PayScheCombineHandler_3", "tmc-psd-business")) {
            @Override
            PayScheProcessResult<Void> doOperate(List<PayScheCombineSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                // Same first-entry rule as manualCombine: an empty sum list throws here.
                PayScheCombineSumData sumData = sumDataList.get(0);
                return payScheService.manualUniqueCombine(scheDataList, sumData.getCombineNum());
            }
        });
    }

    public void cancelCombine(Long sumId, List<Long> scheIdList){
        // The (sumId, opName) constructor marks the operation whole-document and leaves its id
        // list unset. The ids to cancel therefore reach the service only through the captured
        // scheIdList.
        doScheFormOperate(new PayScheFormOperate<PayScheCombineSumData, Void>(sumId, ResManager.loadKDString("取消合并", "PayScheCombineHandler_4", "tmc-psd-business")) {
            @Override
            PayScheProcessResult<Void> doOperate(List<PayScheCombineSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.cancelCombine(scheDataList, scheIdList);
            }
        });
    }

    public void uniqueCombine(Long sumId, Long scheId){
        doScheFormOperate(new PayScheFormOperate<PayScheCombineSumData, Void>(sumId,
                ResManager.loadKDString("统一合并项", "PayScheCombineHandler_3", "tmc-psd-business")) {
            @Override
            PayScheProcessResult<Void> doOperate(List<PayScheCombineSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                // If no row carries scheId, orElseGet yields null, and null is passed to
                // uniqueCombine as the unique model.
                PayScheCalcModel uniqueCalcModel = scheDataList.stream().filter(o->o.getScheId().equals(scheId)).findFirst().orElseGet(()->null);
                PayScheCombineSumData sumData = sumDataList.get(0);
                return payScheService.uniqueCombine(uniqueCalcModel, scheDataList, sumData.getCombineNum());
            }
        });
    }

    public void remove(Long sumId, List<Long> scheIdList){
        // Built like cancelCombine: the ids to remove are captured and passed to removeCombine,
        // not stored on the operation.
        doScheFormOperate(new PayScheFormOperate<PayScheCombineSumData, Void>(sumId, ResManager.loadKDString("移除", "PayScheCombineHandler_5", "tmc-psd-business")) {
            @Override
            PayScheProcessResult<Void> doOperate(List<PayScheCombineSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.removeCombine(scheDataList, scheIdList);
            }
        });
    }

    /**
     * Stops at the first sum entry with a positive error count, shows one message and returns
     * false. An empty list, or counts that are all zero, return true.
     */
    public boolean validateCombineInfo(){
        List<PayScheCombineSumData> sumInfoList = dataRepository.getAllScheSumInfoList();
        for(PayScheCombineSumData sumInfo : sumInfoList){
            if(sumInfo.getErrCnt() > 0){
                getView().showErrorMessage(Collections.singletonList
                        (ResManager.loadKDString("请处理完未合并项后，再次点击确定按钮。",
                                "PayScheCombineHandler_6", "tmc-psd-business")));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the combined rows followed by every origin row whose schedule id matches none of
     * them. Example: origin ids 1, 2, 3 and combined ids 2, 3 give 2, 3, 1, with row 1's batch
     * number cleared. The nested scan makes origin size times combined size comparisons.
     */
    public List<PayScheCalcModel> getCombineResult(List<PayScheCalcModel> originDataList){
        List<PayScheCalcModel> combinedDataList = getAllCombineDataList();
        List<PayScheCalcModel> removedDataList = new ArrayList<>();
        // 没合并成功的数据放在最后
        for(PayScheCalcModel originData : originDataList){
            boolean isRemovedData = true;
            for(PayScheCalcModel combinedData : combinedDataList){
                if(combinedData.getScheId().equals(originData.getScheId())){
                    isRemovedData = false;
                }
            }
            if(isRemovedData){
                removedDataList.add(originData);
            }
        }
        if(removedDataList.size() > 0){
            for(PayScheCalcModel removedData : removedDataList){
                // These are the caller's own origin objects, so the cleared batch numbers are also
                // visible through originDataList.
                removedData.setBatchnum(null);
            }
            combinedDataList.addAll(removedDataList);
        }
        return combinedDataList;
    }

    @Override
    protected IPayScheProcessorView<PayScheCombineSumData> getView() {
        return view;
    }

    @Override
    protected ISumScheService<PayScheCombineSumData> getSumScheService() {
        return combineSumScheService;
    }
}
