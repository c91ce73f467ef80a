// Stand-in for the Kingdee Cosmic platform's kd.bos.extplugin.PluginProxy: calls the extensions installed for an extension point; none are installed unless a host/test calls install.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> INSTALLED = new ConcurrentHashMap<>();
    private final Class<T> type;
    private final String point;

    private PluginProxy(Class<T> type, String point) {
        this.type = type;
        this.point = point;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String point) {
        return new PluginProxy<>(type, point);
    }

    /** One result per installed extension, in install order; an empty list when none is installed. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (Object ext : INSTALLED.getOrDefault(point, new ArrayList<>())) {
            results.add(call.apply(type.cast(ext)));
        }
        return results;
    }

    /** Host/test hook: install an extension for a point name (e.g. "kd.sdk.tmc.psd.extpoint.IPayScheduleSelectBill.selectBills"). */
    public static void install(String point, Object extension) {
        INSTALLED.computeIfAbsent(point, k -> new CopyOnWriteArrayList<>()).add(extension);
    }
}
