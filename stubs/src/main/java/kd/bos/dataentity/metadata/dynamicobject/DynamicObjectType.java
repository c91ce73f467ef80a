// Stand-in for the Kingdee Cosmic platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: a named, ordered set of properties (entity, entry row or query row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public void addProperty(DynamicProperty p) {
        properties.put(p.getName(), p);
    }

    public String toString() {
        return name;
    }
}
