// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.helper.MutexServiceHelper: in-process mutex per (entity, operation, pk), held by a thread until released.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MutexServiceHelper {
    private static final Map<String, Long> HOLDERS = new ConcurrentHashMap<>();

    /** pk -> true if this thread now holds the lock (or already held it), false if another thread holds it. */
    public static Map<String, Boolean> batchRequest(List<String> pks, String entityKey, String operationKey) {
        long me = Thread.currentThread().getId();
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String pk : pks) {
            Long holder = HOLDERS.putIfAbsent(key(pk, entityKey, operationKey), me);
            result.put(pk, holder == null || holder == me);
        }
        return result;
    }

    public static void batchRelease(List<String> pks, String entityKey, String operationKey) {
        long me = Thread.currentThread().getId();
        for (String pk : pks) {
            HOLDERS.remove(key(pk, entityKey, operationKey), me);
        }
    }

    private static String key(String pk, String entityKey, String operationKey) {
        return entityKey + "/" + operationKey + "/" + pk;
    }
}
