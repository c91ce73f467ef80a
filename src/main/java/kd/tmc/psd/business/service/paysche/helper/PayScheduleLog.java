/*
 * Logs at info level which schedule bills an action was applied to, through one lazily created
 * shared instance.
 */
package kd.tmc.psd.business.service.paysche.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PayScheduleLog {
    private static final Log logger = LogFactory.getLog(PayScheduleLog.class);

    static class Singleton {
        private static final PayScheduleLog instance = new PayScheduleLog();
    }

    public static PayScheduleLog getInstance() {
        return PayScheduleLog.Singleton.instance;
    }

    public void logPaySchedule(List<String> billNos, String action) {
        // A null list is logged as an empty list, [].
        if (billNos == null) { billNos = new ArrayList<>(); }
        // The template is loaded by key; the list goes in as its toString form, such as [B1, B2].
        logger.info(String.format(ResManager.loadKDString("排程单“%1$s”已进行“%2$s”。", "PayScheduleLog_1", "tmc-psd-business", new Object[0]), billNos, action));
    }
}
