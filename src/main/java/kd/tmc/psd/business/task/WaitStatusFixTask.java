/*
 * Scheduled job that marks payment requests as failed when they have waited too long for a bank
 * response. It takes a timeout in minutes from the key_minute job parameter and finds audited,
 * paying schedule bills still waiting for a response whose pay time is older than that timeout. It
 * then runs the respstatusfix operation on all of them in one call.
 */
package kd.tmc.psd.business.task;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.psd.common.enums.PayScheRespEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 处理支付时长大于设定时间的付款单，付款状态还处于等待响应中的单据，表明异常视为失败。
 */
public class WaitStatusFixTask extends AbstractTask {
	
	@Override
	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		Object minuteParam = params.get("key_minute");
		// Default timeout of 10 minutes. A value that is not numeric leaves this default in place,
		// and zero or a negative value is also reset to 10.
		int minute = 10;
		if (minuteParam != null) {
			try {
				minute = Integer.parseInt(minuteParam.toString());
			} catch (Exception e) {}
			minute = minute <= 0 ? 10 : minute;
		}
		
		QFilter[] filters = this.getFilters(minute);
		DynamicObjectCollection idResult =
				QueryServiceHelper.query("psd_schedulebill", "id", filters);
		Set<Long> payScheIdSet = idResult.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
		// The operation is called only when at least one bill has timed out.
		if (payScheIdSet.size() > 0) {
			TmcOperateServiceHelper.execOperate("respstatusfix", "psd_schedulebill", payScheIdSet.toArray(), OperateOption.create());
		}
	}
	
	/**
	 * 构造筛选条件，处于支付中（响应状态为等待响应），并且支付时间设定值大于超时值。
	 * @param minute	超时时间。
	 */
	private QFilter[] getFilters(int minute) {
		Calendar calendar = Calendar.getInstance();
		// The cutoff is now minus the timeout. For example, with 10 minutes at 12:00, bills with a
		// pay time at or before 11:50 are selected.
		calendar.add(Calendar.MINUTE, -1 * minute);
		Date time = calendar.getTime();
		
		QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		QFilter scheStatusFilter = new QFilter("schedulstatus", "=", ScheStatusEnum.PAYING.getValue());
		QFilter waitStatusFilter = new QFilter("payrespstatus", "=", PayScheRespEnum.WAIT_RESP.getValue());
		QFilter timeFilter = new QFilter("paytime", "<=", time);

		return new QFilter[] {statusFilter, scheStatusFilter, waitStatusFilter, timeFilter};
	}
}
