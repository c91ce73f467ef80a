package kd.tmc.psd.business.service.paysche;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessorInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumScheInfo;

/**
 * 付款排程的前后处理逻辑都应该集中在这个接口实现
 *
 */
public interface IPayScheService {

	PayScheProcessResult<Long> createNewProcessor(Long orgId, Date startDate, Date endDate, List<Long> draftBillIds);
	
	PayScheProcessResult<Long> createNewProcessor(List<Long> draftBillIds);

	/**
	 *
	 * @param orgId 排程组织
	 * @param periodId 排程时间范围
	 * @param draftBillIds 应收单ids
	 */
	PayScheProcessResult<Long> createNewProcessor(Long orgId, Long periodId, List<Long> draftBillIds);
	
	PayScheProcessResult<Long> createNewProcessorByAfresh(List<Long> draftBillIds, Date startDate, Date endDate);
	
	PayScheProcessResult<Long> createNewProcessorByStartEndDate(List<Long> draftBillIds);
	
	PayScheProcessResult<List<PayScheCalcModel>> loadProcessor(Long billId);
	
	PayScheProcessResult<Void> autoSchedule(Long processorId, List<PayScheCalcModel> selectDataList, String currentPageId);
	
	PayScheProcessResult<Void> autoSchedule(Long processorId, List<PayScheCalcModel> selectDataList, String currentPageId, boolean specifyDrafts);
	
	PayScheProcessResult<Void> sumSchedule(Long processorId, List<PayScheCalcModel> allSummaryDataList, SumScheInfo requestInfo, String currentPageId);
	
	PayScheProcessResult<Void> autoFillPayInfo(Long processorId, Long orgId, List<PayScheCalcModel> allDetailData, String currentPageId);
	
	PayScheProcessResult<Void> autoFillTradeBillInfo(Long processorId, Long orgId, List<PayScheCalcModel> allDetailData, String currentPageId);
	
	PayScheProcessResult<Void> refusePay(List<PayScheCalcModel> markPayDataList);
	
	PayScheProcessResult<Void> cancelRefusePay(List<PayScheCalcModel> markPayDataList);
	
	PayScheProcessResult<Void> transToNextPeriod(List<PayScheCalcModel> markPayDataList);
	
	PayScheProcessResult<Void> cancelTrans(List<PayScheCalcModel> markPayDataList);
	
	PayScheProcessResult<List<Long>> updateScheData(List<PayScheCalcModel> updateDataList, List<PayScheCalcModel> selectDataList,
			PayScheProcessorInfo processorInfo, String currentPageId, BigDecimal toPayAmount);
	
	PayScheProcessResult<List<Long>> batchUpdateScheData(List<PayScheCalcModel> updateDataList, List<PayScheCalcModel> selectDataList,
			PayScheProcessorInfo processorInfo, String currentPageId, BigDecimal toPayAmount);
	
	PayScheProcessResult<Void> initCombineData(List<PayScheCalcModel> selectDataList);
	
	PayScheProcessResult<List<PayScheCalcModel>> filterCombineData(List<String> keyList, List<PayScheCalcModel> allDetailDataList);
	
	PayScheProcessResult<Void> autoCombine(List<PayScheCalcModel> uniqueCombineDataList);
	
	PayScheProcessResult<Boolean> checkCombine(List<PayScheCalcModel> selectDataList, boolean isAutoCombine);
	
		
	PayScheProcessResult<Tuple<Boolean, String>> manualCombine(List<PayScheCalcModel> selectDataList, String currentPageId);
	
	PayScheProcessResult<Void> manualUniqueCombine(List<PayScheCalcModel> uniqueSplitOriginDataList, String currentPageId);
	
	PayScheProcessResult<Void> uniqueCombine(PayScheCalcModel baseModel, List<PayScheCalcModel> relatedCombineData, String currentPageId);
	
	PayScheProcessResult<Void> cancelCombine(List<PayScheCalcModel> selectDataList, List<Long> newModelIdList);
	
	PayScheProcessResult<Void> removeCombine(List<PayScheCalcModel> newCombinedDataList, List<Long> canceledCombineData);
	
	PayScheProcessResult<PayScheCalcModel> createSplitOriginData(PayScheCalcModel selectData);
	
	PayScheProcessResult<PayScheCalcModel> split(PayScheCalcModel baseSplitModel, BigDecimal toPayAmount);
	
	PayScheProcessResult<Boolean> checkSplit(PayScheCalcModel splitData);
	
	PayScheProcessResult<PayScheCalcModel> split(PayScheCalcModel splitData);
	
	PayScheProcessResult<Void> freeze(List<PayScheCalcModel> selectDataList, String freezeReason);

	PayScheProcessResult<Void> thaw(List<PayScheCalcModel> selectDataList);

	/**
	 * 修改应收单待转原币金额
	 * @param tobizExchRateMap 应收单id 和 待转原币金额的映射关系
	 * */
	PayScheProcessResult<Void> updateTransferAmt(List<PayScheDraftInfo> draftInfoList, List<PayScheCalcModel> scheDataList,
												  Map<Long, BigDecimal> tobizExchRateMap);

	PayScheProcessResult<Void> cleanField(List<PayScheCalcModel> selectScheDataList, PayScheProcessorInfo processorInfo);
}
