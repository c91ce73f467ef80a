// Stand-in for the Kingdee Cosmic platform's kd.bos.entity.EntityMetadataCache: entity types read from the classpath resources kdmeta/entities-other.json and kdmeta/entities-psd.json.
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.KdMetaRegistry;

public class EntityMetadataCache {
    private static volatile Map<String, MainEntityType> types;

    /** The entity type, or an IllegalArgumentException if the key is not in the schema. */
    public static MainEntityType getDataEntityType(String name) {
        MainEntityType t = all().get(name);
        if (t == null) {
            throw new IllegalArgumentException("entity not in kdmeta/entities-*.json: " + name);
        }
        return t;
    }

    /** The entity type or null (host helper). */
    public static MainEntityType find(String name) {
        return name == null ? null : all().get(name);
    }

    /** Every entity type of the schema (host helper). */
    public static Collection<MainEntityType> getAllTypes() {
        return all().values();
    }

    private static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            Map<String, MainEntityType> m = new LinkedHashMap<>();
            // Both resources are read once, on the first call, and the map is then kept for the
            // life of the JVM. The platform's cache takes entity types from deployed metadata
            // instead, so an entity or field is known here only if these two files list it.
            read(m, "kdmeta/entities-other.json");
            read(m, "kdmeta/entities-psd.json");
            types = m;
        }
        return types;
    }

    private static void read(Map<String, MainEntityType> into, String resource) {
        for (JSONObject o : KdMetaRegistry.readAll(resource)) {
            for (String key : o.keySet()) {
                MainEntityType t = new MainEntityType(key);
                fill(t, o.getJSONObject(key), false);
                into.put(key, t);
            }
        }
    }

    private static void fill(DynamicObjectType t, JSONObject fields, boolean entry) {
        t.addProperty(new DynamicProperty("id", "long"));
        if (entry) {
            t.addProperty(new DynamicProperty("seq", "integer"));
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String name = f.getKey();
            if (f.getValue() instanceof JSONObject) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                fill(rowType, (JSONObject) f.getValue(), true);
                t.addProperty(new DynamicCollectionProperty(name, "entry", rowType));
                continue;
            }
            String[] spec = String.valueOf(f.getValue()).trim().split("\\s+");
            if ("basedata".equals(spec[0])) {
                t.addProperty(new BasedataProp(name, spec[1]));
            } else if ("itemclass".equals(spec[0])) {
                t.addProperty(new ItemClassProp(name, spec[1]));
            } else if ("mulbasedata".equals(spec[0])) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.addProperty(new DynamicProperty("id", "long"));
                rowType.addProperty(new BasedataProp("fbasedataid", spec[1]));
                t.addProperty(new MulBasedataProp(name, spec[1], rowType));
            } else {
                t.addProperty(new DynamicProperty(name, spec[0]));
            }
        }
    }
}
