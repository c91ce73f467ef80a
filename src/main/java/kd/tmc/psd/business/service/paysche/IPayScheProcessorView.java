/*
 * Declares what a payment schedule processor needs from its page: the ids of the current, main and
 * processor pages, the org, the dimension type, the period type and the processor info. It also
 * declares callbacks to update, remove and show messages about schedule data on that page. T fixes
 * the summary data type passed to updateSummaryInfo.
 */
package kd.tmc.psd.business.service.paysche;

import java.util.List;

import kd.tmc.psd.business.service.paysche.data.PayScheProcessorInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.SumScheData;

/**
 * 付款排程的处理器动作view，动作的执行需要从前台拿数据给处理器
 * 所以应该把view对象抽象出来，这样的话前台提供对应的view对象就可以
 *
 */
public interface IPayScheProcessorView<T extends SumScheData> {
	/**
	 * 更新排程数据的实体，有的时候可能拿不到具体的实体，
	 * 比如引入排程数据，这个时候只能根据key来处理，
	 * 然后是通过key+pageId判断唯一性的，因为多个页面可能同时处理排程
	 * @param models
	 */
	void updateScheDataList(List<PayScheCalcModel> models, boolean isViewUpdate);
	
	/**
	 * Defaults to doing nothing, so a view without summary data need not override it.
	 */
	default void updateSummaryInfo(List<T> dataList, boolean isViewUpdate) {}
	
	/**
	 * 删除排程数据，也是批量删除
	 */
	void deleteScheData(List<PayScheCalcModel> models);
	
	/**
	 * 返回排程处理器所在的页面id信息，有的时候需要对指定页面进行权限、参数控制一下
	 * 比如说锁定排程单，这时候其它页面的排程单处理器应该都不能进行对应的处理
	 */
	String getPageId();
	
	String getMainPageId();
	
	Long getOrgId();
	
	String getDimType();
	
	Long getPeriodTypeId();
	/**
	 * 返回处理器对应的信息实体，因为控制和业务需要的参数可能比较多，
	 * 与其写到处理器对象里，不如封装一个对象
	 */
	PayScheProcessorInfo getProcessorInfo();
	
	/**
	 * 输出错误信息
	 * @param errorMsgList
	 */
	void showErrorMessage(List<String> errorMsgList);
	
	/**
	 * 输出成功信息
	 * @param successMsg
	 */
	void showSuccessMessage(String successMsg);
	
	/**
	 * 获取当前页面id，有的时候还需要判断是否是当前页面的接口，如果是当前页面则可以使用view的逻辑
	 * 来处理一些数据刷新
	 */
	String getCurrentPageId();
}
