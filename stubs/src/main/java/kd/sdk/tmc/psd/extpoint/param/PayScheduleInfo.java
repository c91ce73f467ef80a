// Stand-in for the Kingdee treasury SDK's kd.sdk.tmc.psd.extpoint.param.PayScheduleInfo: the values of one schedule row handed to an extension.
package kd.sdk.tmc.psd.extpoint.param;

import java.util.Map;

public class PayScheduleInfo {
    private final Map<String, PaySchedulePropVal> dataMap;

    public PayScheduleInfo(Map<String, PaySchedulePropVal> dataMap) {
        this.dataMap = dataMap;
    }

    public Map<String, PaySchedulePropVal> getDataMap() {
        return dataMap;
    }
}
