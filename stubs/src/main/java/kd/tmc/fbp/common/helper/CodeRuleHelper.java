// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.helper.CodeRuleHelper: bill numbers (code rule) PREFIX-yyyyMMdd-NNNNNN, unique in the database's billno.
package kd.tmc.fbp.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleHelper {
    private static final Map<String, AtomicLong> SEQ = new ConcurrentHashMap<>();

    /** A new billno for a bill of entityKey (prefix = the key after its app part, e.g. SCHEDULEBILL). */
    public static String generateNumber(String entityKey, DynamicObject bill, String orgId, String ruleId) {
        String prefix = (entityKey.indexOf('_') >= 0 ? entityKey.substring(entityKey.indexOf('_') + 1) : entityKey).toUpperCase();
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        AtomicLong seq = SEQ.computeIfAbsent(entityKey + "/" + day, k -> new AtomicLong());
        while (true) {
            String number = String.format("%s-%s-%06d", prefix, day, seq.incrementAndGet());
            if (!exists(entityKey, number)) {
                return number;
            }
        }
    }

    private static boolean exists(String entityKey, String number) {
        return QueryServiceHelper.exists(entityKey, new QFilter[]{new QFilter("billno", "=", number)});
    }
}
