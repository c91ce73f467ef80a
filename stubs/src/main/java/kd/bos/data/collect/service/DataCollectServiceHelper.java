// Stand-in for the Kingdee Cosmic platform's kd.bos.data.collect.service.DataCollectServiceHelper: records a tracking event by logging it.
package kd.bos.data.collect.service;

import kd.bos.data.collect.model.DataCollect;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataCollectServiceHelper {
    private static final Log LOG = LogFactory.getLog(DataCollectServiceHelper.class);

    public static void addData(DataCollect data, Object extra) {
        LOG.info("data collect: {}", data);
    }
}
