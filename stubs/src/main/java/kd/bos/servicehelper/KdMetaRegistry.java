// Stand-in for the Kingdee Cosmic platform host's metadata registries (no platform class of this name): reads kdmeta/<kind>-psd.json and kdmeta/<kind>-other.json (operations, services) from the classpath; its resource reader also serves EntityMetadataCache.
package kd.bos.servicehelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class KdMetaRegistry {
    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    /** kind = "operations" or "services": both files merged (an entity's operations are merged; psd wins on a clash). */
    public static JSONObject get(String kind) {
        return CACHE.computeIfAbsent(kind, k -> {
            JSONObject merged = new JSONObject(true);
            merge(merged, "kdmeta/" + k + "-other.json");
            merge(merged, "kdmeta/" + k + "-psd.json");
            return merged;
        });
    }

    /** The class registered for "cloud/app/service" in services-*.json, or null. */
    public static String serviceClass(String cloud, String app, String service) {
        return get("services").getString(cloud + "/" + app + "/" + service);
    }

    /** A new instance (no-arg constructor) of the class registered for cloud/app/service. */
    public static Object newService(String cloud, String app, String service) {
        String cls = serviceClass(cloud, app, service);
        if (cls == null) {
            throw new IllegalStateException("no service registered as " + cloud + "/" + app + "/" + service
                    + " in kdmeta/services-*.json");
        }
        try {
            return Class.forName(cls).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + cls + ": " + e, e);
        }
    }

    private static void merge(JSONObject into, String resource) {
        for (JSONObject obj : readAll(resource)) {
            for (String key : obj.keySet()) {
                Object old = into.get(key);
                if (old instanceof JSONObject && obj.get(key) instanceof JSONObject) {
                    ((JSONObject) old).putAll(obj.getJSONObject(key)); // operations: merge the entity's ops
                } else {
                    into.put(key, obj.get(key));
                }
            }
        }
    }

    /** Every copy of a classpath resource (kdmeta/<kind>-<module>.json) parsed, keys in file order (also EntityMetadataCache). */
    public static List<JSONObject> readAll(String resource) {
        List<JSONObject> out = new ArrayList<>();
        try {
            Enumeration<URL> urls = KdMetaRegistry.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) > 0; ) {
                        buf.write(b, 0, n);
                    }
                    JSONObject obj = JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
                    if (obj != null) {
                        out.add(obj);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + resource + ": " + e, e);
        }
        return out;
    }
}
