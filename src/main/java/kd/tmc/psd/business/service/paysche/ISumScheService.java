package kd.tmc.psd.business.service.paysche;

import java.util.List;

import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.SumScheData;

/**
 * 付款排程后台汇总数据服务，
 * 汇总数据的服务从动作执行类中抽取
 *
 */
public interface ISumScheService<T extends SumScheData> {
	/**
	 * 加载rebuildSumData时不包含已经在界面上的数据
	 * @param initDataList
	 */
	List<T> loadSummaryData(List<PayScheCalcModel> initDataList);
	
	/**
	 * rebuildSumData时，包含已经在界面上的数据
	 * @param dataList
	 */
	List<T> rebuildSummaryData(List<PayScheCalcModel> dataList);
	
	/**
	 * 更新汇总数据
	 * @param sumDataList
	 * @param oldDataList
	 * @param newDataList
	 * @param deleteDataList
	 */
	void calculateSumInfo(List<T> sumDataList, List<PayScheCalcModel> oldDataList, List<PayScheCalcModel> newDataList, List<PayScheCalcModel> deleteDataList);
}
