// Stand-in for the Kingdee Cosmic platform's kd.bos.entity.MainEntityType: an entity type built from kdmeta/entities-*.json (table t_<key>).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public String getAlias() {
        return "t_" + getName();
    }

    /** Field name -> property, head fields and entry fields (entries' own "id"/"seq" excluded). */
    public Map<String, DynamicProperty> getAllFields() {
        Map<String, DynamicProperty> all = new LinkedHashMap<>();
        for (DynamicProperty p : getProperties()) {
            all.put(p.getName(), p);
            if ("entry".equals(p.getKind())) {
                for (DynamicProperty ep : ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (!"id".equals(ep.getName()) && !"seq".equals(ep.getName())) {
                        all.putIfAbsent(ep.getName(), ep);
                    }
                }
            }
        }
        return all;
    }
}
