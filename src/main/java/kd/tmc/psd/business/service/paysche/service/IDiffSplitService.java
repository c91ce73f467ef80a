/*
 * Declares two split operations driven by differences: one runs on payment-schedule calculation
 * models together with a process result and returns a process result, and the other takes a list
 * of payment-schedule DynamicObjects and returns a list.
 */
package kd.tmc.psd.business.service.paysche.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;

public interface IDiffSplitService {


    /**
     * 处理差额拆单（生成支付计划）
     * @param calcModelList 计划数据
     * @param processResult 处理结果
     */
    public PayScheProcessResult<PayScheCalcModel> dealDiffSplitOfScheProcess(List<PayScheCalcModel> calcModelList, PayScheProcessResult<PayScheCalcModel> processResult);


    /**
     * 处理差额拆单（支付计划）
     * @param dynamicObjectList 支付计划动态列表
     */
    public List<DynamicObject> dealDiffSplitOfPaySche(List<DynamicObject> dynamicObjectList);


}
