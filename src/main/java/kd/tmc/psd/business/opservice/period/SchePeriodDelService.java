/*
 * Deletes, for each period-range record in the operation, every psd_schedule_period row whose year
 * and schedule type match it. getSelector adds the two fields that process reads.
 */
package kd.tmc.psd.business.opservice.period;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 排程时间范围-删除服务类
 */
public class SchePeriodDelService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("periodyear");
        selector.add("group");
        return selector;
    }
	
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for(DynamicObject schePeriod : dataEntities) {
			int periodYear = schePeriod.getInt("periodyear");
			// The group must be set, because getPkValue on a null group throws a
			// NullPointerException before any delete runs for this record.
			DynamicObject periodType = schePeriod.getDynamicObject("group");
			// 按年度和排程类型删除排程周期下的所有条目
	    	QFilter qfilter = new QFilter("periodyear", "=", periodYear)
	    			.and("schetype", "=", periodType.getPkValue());
	    	DeleteServiceHelper.delete("psd_schedule_period", new QFilter[] { qfilter });
		}
	}
}
