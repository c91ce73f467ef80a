// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.service.ebservice.utils.BeServiceHelper: unique serial numbers for bank-enterprise (BE) batches: yyyyMMddHHmmssSSS + in-process sequence.
package kd.tmc.fbp.service.ebservice.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class BeServiceHelper {
    private static final AtomicLong SEQ = new AtomicLong();

    public static String generateSerialNumber() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%04d", SEQ.incrementAndGet() % 10000);
    }
}
