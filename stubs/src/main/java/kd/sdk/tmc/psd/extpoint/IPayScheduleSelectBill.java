// Stand-in for the Kingdee treasury SDK's kd.sdk.tmc.psd.extpoint.IPayScheduleSelectBill: extension point to choose the draft bills of an auto schedule.
package kd.sdk.tmc.psd.extpoint;

import java.util.Set;

import kd.sdk.tmc.psd.extpoint.param.SelectBillParam;

public interface IPayScheduleSelectBill {
    Set<Long> selectBills(SelectBillParam param);
}
