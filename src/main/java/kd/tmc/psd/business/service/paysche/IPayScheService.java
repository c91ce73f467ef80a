/*
 * Declares the payment schedule operations a processor runs: creating and loading processors,
 * automatic and summary scheduling, and filling payment and trade bill info. It also covers
 * refusing and transferring payments, updating, combining, splitting, freezing and thawing
 * schedule data, updating transfer amounts and clearing fields. Every method returns a
 * PayScheProcessResult, typed Void for the operations that carry no other value.
 */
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

	/**
	 * The createNewProcessor overloads build a processor from an org, a date range and currency
	 * ids, from schedule bill ids, or from an org, a period id and currency ids. Each one wraps a
	 * Long.
	 */
	PayScheProcessResult<Long> createNewProcessor(Long orgId, Date startDate, Date endDate, List<Long> currencyIds);
	
	PayScheProcessResult<Long> createNewProcessor(List<Long> scheBillIds);

	/**
	 *
	 * @param orgId 排程组织
	 * @param periodId 排程时间范围
	 * @param currencyIds 币种ids
	 */
	PayScheProcessResult<Long> createNewProcessor(Long orgId, Long periodId, List<Long> currencyIds);
	
	/**
	 * Takes schedule bill ids together with an explicit start and end date, unlike the
	 * single-argument overload below, which takes bill ids alone.
	 */
	PayScheProcessResult<Long> createNewProcessorByAfresh(List<Long> scheBillIds, Date startDate, Date endDate);
	
	PayScheProcessResult<Long> createNewProcessorByStartEndDate(List<Long> scheBillIds);
	
	/**
	 * Given a bill id, returns the schedule data as a list of PayScheCalcModel.
	 */
	PayScheProcessResult<List<PayScheCalcModel>> loadProcessor(Long billId);
	
	PayScheProcessResult<Void> autoSchedule(Long orgId, List<PayScheCalcModel> selectDataList, String currentPageId);
	
	/**
	 * Takes the same inputs as the overload above, plus an onKeySche flag.
	 */
	PayScheProcessResult<Void> autoSchedule(Long orgId, List<PayScheCalcModel> selectDataList, String currentPageId, boolean onKeySche);
	
	PayScheProcessResult<Void> sumSchedule(Long orgId, List<PayScheCalcModel> allSummaryDataList, SumScheInfo requestInfo, String currentPageId);
	
	PayScheProcessResult<Void> autoFillPayInfo(Long orgId, Long fillId, List<PayScheCalcModel> allDetailData, String currentPageId);
	
	PayScheProcessResult<Void> autoFillTradeBillInfo(Long orgId, Long fillId, List<PayScheCalcModel> allDetailData, String currentPageId);
	
	PayScheProcessResult<Void> refusePay(List<PayScheCalcModel> markPayDataList);
	
	PayScheProcessResult<Void> cancelRefusePay(List<PayScheCalcModel> markPayDataList);
	
	PayScheProcessResult<Void> transToNextPeriod(List<PayScheCalcModel> markPayDataList);
	
	PayScheProcessResult<Void> cancelTrans(List<PayScheCalcModel> markPayDataList);
	
	/**
	 * updateScheData and batchUpdateScheData take the same parameters: the changed rows, the
	 * selected rows, the processor info, the current page id and an amount to pay. Both return a
	 * list of Long.
	 */
	PayScheProcessResult<List<Long>> updateScheData(List<PayScheCalcModel> updateDataList, List<PayScheCalcModel> selectDataList,
			PayScheProcessorInfo processorInfo, String currentPageId, BigDecimal toPayAmount);
	
	PayScheProcessResult<List<Long>> batchUpdateScheData(List<PayScheCalcModel> updateDataList, List<PayScheCalcModel> selectDataList,
			PayScheProcessorInfo processorInfo, String currentPageId, BigDecimal toPayAmount);
	
	PayScheProcessResult<Void> initCombineData(List<PayScheCalcModel> selectDataList);
	
	PayScheProcessResult<List<PayScheCalcModel>> filterCombineData(List<String> keyList, List<PayScheCalcModel> allDetailDataList);
	
	PayScheProcessResult<Void> autoCombine(List<PayScheCalcModel> uniqueCombineDataList);
	
	PayScheProcessResult<Boolean> checkCombine(List<PayScheCalcModel> selectDataList, boolean isSubmit);
	
		
	/**
	 * Returns a Tuple of a Boolean and a String rather than Void.
	 */
	PayScheProcessResult<Tuple<Boolean, String>> manualCombine(List<PayScheCalcModel> selectDataList, String combineNum);
	
	PayScheProcessResult<Void> manualUniqueCombine(List<PayScheCalcModel> uniqueSplitOriginDataList, String combineNum);
	
	PayScheProcessResult<Void> uniqueCombine(PayScheCalcModel baseModel, List<PayScheCalcModel> relatedCombineData, String combineNum);
	
	PayScheProcessResult<Void> cancelCombine(List<PayScheCalcModel> selectDataList, List<Long> newModelIdList);
	
	PayScheProcessResult<Void> removeCombine(List<PayScheCalcModel> newCombinedDataList, List<Long> canceledCombineData);
	
	PayScheProcessResult<PayScheCalcModel> createSplitOriginData(PayScheCalcModel selectData);
	
	/**
	 * There are two split overloads: this one takes a base model and an amount to pay, and the
	 * later one takes only the model. Both return a PayScheCalcModel.
	 */
	PayScheProcessResult<PayScheCalcModel> split(PayScheCalcModel baseSplitModel, BigDecimal toPayAmount);
	
	PayScheProcessResult<Boolean> checkSplit(PayScheCalcModel splitData);
	
	PayScheProcessResult<PayScheCalcModel> split(PayScheCalcModel splitData);
	
	/**
	 * freeze takes a page id, but thaw does not.
	 */
	PayScheProcessResult<Void> freeze(List<PayScheCalcModel> selectDataList, String pageId);

	PayScheProcessResult<Void> thaw(List<PayScheCalcModel> selectDataList);

	/**
	 * 修改应收单待转原币金额
	 * @param tobizExchRateMap 应收单id 和 待转原币金额的映射关系
	 * */
	PayScheProcessResult<Void> updateTransferAmt(List<PayScheDraftInfo> draftInfoList, List<PayScheCalcModel> scheDataList,
												  Map<Long, BigDecimal> tobizExchRateMap);

	PayScheProcessResult<Void> cleanField(List<PayScheCalcModel> selectScheDataList, PayScheProcessorInfo processorInfo);
}
