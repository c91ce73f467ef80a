// Stand-in helper of the Kingdee Cosmic platform's cache (kd.bos.cache): an in-process DistributeSessionlessCache whose entries expire after their time-out (seconds).
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entries are held in a map inside this JVM, so other servers never see them and they are lost
 * with the process, unlike the platform's distributed cache.
 */
public class LocalSessionlessCache implements DistributeSessionlessCache {
    private final Map<String, Object[]> map = new ConcurrentHashMap<>(); // key -> {value, expiry millis or 0}

    private Object live(String key) {
        Object[] e = map.get(key);
        if (e != null && (Long) e[1] != 0L && (Long) e[1] < System.currentTimeMillis()) {
            map.remove(key);
            return null;
        }
        return e == null ? null : e[0];
    }

    private void store(String key, Object v, int timeout) {
        map.put(key, new Object[]{v, timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : 0L});
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        return (T) live(key);
    }

    @SuppressWarnings("unchecked")
    public synchronized void addList(String key, String[] values, int timeout) {
        Object cur = live(key);
        List<String> l = cur instanceof List ? (List<String>) cur : new ArrayList<String>();
        l.addAll(Arrays.asList(values));
        store(key, l, timeout);
    }

    @SuppressWarnings("unchecked")
    public synchronized void addToSet(String key, String[] values) {
        Object cur = live(key);
        Set<String> s = cur instanceof Set ? (Set<String>) cur : new LinkedHashSet<String>();
        s.addAll(Arrays.asList(values));
        if (cur != s) {
            store(key, s, 0);
        }
    }

    public synchronized void expireAfter(String key, int timeout) {
        Object v = live(key);
        if (v != null) {
            store(key, v, timeout);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized String[] getList(String key) {
        Object v = live(key);
        return v instanceof List ? ((List<String>) v).toArray(new String[0]) : null;
    }

    public synchronized int getListLength(String key) {
        Object v = live(key);
        return v instanceof List ? ((List<?>) v).size() : 0;
    }

    @SuppressWarnings("unchecked")
    public synchronized String getListObject(String key, int index) {
        Object v = live(key);
        return v instanceof List && index >= 0 && index < ((List<?>) v).size() ? ((List<String>) v).get(index) : null;
    }

    @SuppressWarnings("unchecked")
    public synchronized String[] getSetValues(String key) {
        Object v = live(key);
        return v instanceof Set ? ((Set<String>) v).toArray(new String[0]) : null;
    }

    public synchronized void put(String key, String value) {
        store(key, value, 0);
    }

    public synchronized void put(String key, String value, int timeout) {
        store(key, value, timeout);
    }

    public synchronized void remove(String key) {
        map.remove(key);
    }

    public synchronized void remove(String[] keys) {
        for (String k : keys) {
            map.remove(k);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void setListObject(String key, int index, String value) {
        Object v = live(key);
        if (v instanceof List && index >= 0 && index < ((List<?>) v).size()) {
            ((List<String>) v).set(index, value);
        }
    }
}
