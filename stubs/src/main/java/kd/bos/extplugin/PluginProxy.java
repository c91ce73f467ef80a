// Stand-in for the Kingdee Cosmic platform's kd.bos.extplugin.PluginProxy: calls the extensions installed for an extension point; none is installed here.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private PluginProxy() {
    }

    /**
     * Type and point are ignored here, while the platform looks up the extensions registered for
     * the point.
     */
    public static <T> PluginProxy<T> create(Class<T> type, String point) {
        return new PluginProxy<>();
    }

    /** One result per installed extension: none is installed, so no result. */
    public <R> List<R> callReplace(Function<T, R> call) {
        return new ArrayList<>();
    }
}
