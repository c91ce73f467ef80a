// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.helper.SerialNumberHelper: serial numbers per (entity, field), prefix + zero-padded in-process sequence.
package kd.tmc.fbp.common.helper;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SerialNumberHelper {
    private static final Map<String, AtomicLong> SEQ = new ConcurrentHashMap<>();

    /** count new numbers: prefix + the sequence left-padded with zeros to length digits. */
    public static Queue<String> getSerialNum(String entityKey, String field, String prefix, int length, int count) {
        AtomicLong seq = SEQ.computeIfAbsent(entityKey + "/" + field, k -> new AtomicLong());
        Queue<String> numbers = new LinkedList<>();
        for (int i = 0; i < count; i++) {
            String n = String.valueOf(seq.incrementAndGet());
            StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
            for (int p = n.length(); p < length; p++) {
                sb.append('0');
            }
            numbers.add(sb.append(n).toString());
        }
        return numbers;
    }
}
