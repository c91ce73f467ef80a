/*
 * Contract for a single data check run, returning whether the check passed.
 */
package kd.tmc.psd.business.service.paysche.check;

public  interface IPsdDataCheckTask {

	/**
	 * 数据检测实现接口
	 * true:检测通过，false:检测异常
	 * @return
	 */
	public boolean execute();
	
	
}
