/*
 * Builds a batch number of the form orgId-yyyyMMdd-serial from the org id, today's date and a
 * generated serial; a null org id leaves the first part empty, so the result then starts with a
 * dash.
 */
package kd.tmc.psd.business.utils;

import java.util.Queue;

import kd.tmc.fbp.common.helper.SerialNumberHelper;

import org.apache.commons.lang.time.DateFormatUtils;

public class CombineUtil {

    /**
     * <p>生成批次号</p>
     *
     * @param orgId
     * @return java.lang.String
     */
    public static String generateCombineNum(Long orgId){
        String orgIdStr = orgId == null ? "" : orgId.toString();
        StringBuilder numberStr = new StringBuilder(orgIdStr);
        numberStr.append("-").append(DateFormatUtils.format(System.currentTimeMillis(), "yyyyMMdd"));
        // Takes the first serial the helper returns for psd_schedulebill and e_batchnum; remove
        // throws if the queue comes back empty.
        Queue<String> serialNumberQueue = SerialNumberHelper.getSerialNum("psd_schebillcalc", "e_batchnum", "", 8, 1);
        numberStr.append("-").append(serialNumberQueue.remove());
        return numberStr.toString();
    }
}
