/*
 * Transaction parameter that wraps a list of PayScheDelDtxModel entries, one per payment schedule
 * bill with its split flags.
 */
package kd.tmc.psd.business.dtx.param;

import java.util.List;

import kd.bos.kdtx.common.Param;
import kd.tmc.psd.business.dtx.model.PayScheDelDtxModel;

/**
 * 付款计划单删除时的事务参数
 */

public class PayScheDelDtxParam implements Param {

	private List<PayScheDelDtxModel> dtxParam;


	public List<PayScheDelDtxModel> getDtxParam() {
		return dtxParam;
	}

	public void setDtxParam(List<PayScheDelDtxModel> dtxParam) {
		this.dtxParam = dtxParam;
	}
}
