// Stand-in for the Kingdee treasury SDK's kd.sdk.tmc.psd.extpoint.param.SelectBillParam: input of IPayScheduleSelectBill (the schedule row, its merged rows, the candidate bill ids).
package kd.sdk.tmc.psd.extpoint.param;

import java.util.List;
import java.util.Set;

public class SelectBillParam {
    private final PayScheduleInfo scheduleInfo;
    private List<PayScheduleInfo> mergeScheduleList;
    private Set<Long> selectBillIds;

    public SelectBillParam(PayScheduleInfo scheduleInfo) {
        this.scheduleInfo = scheduleInfo;
    }

    public List<PayScheduleInfo> getMergeScheduleList() {
        return mergeScheduleList;
    }

    public void setMergeScheduleList(List<PayScheduleInfo> mergeScheduleList) {
        this.mergeScheduleList = mergeScheduleList;
    }

    public void setSelectBillIds(Set<Long> selectBillIds) {
        this.selectBillIds = selectBillIds;
    }
}
