// Stand-in for the Kingdee Cosmic platform's kd.bos.orm.ORM: turns a DataSet into plain DynamicObjects.
package kd.bos.orm;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Casts the DataSet to ListDataSet and returns its source collection if one is set; otherwise it
 * builds objects from the row maps under one shared type that gains a property for each new key.
 */
public interface ORM {
    public static ORM create() {
        return ds -> {
            ListDataSet l = (ListDataSet) ds;
            if (l.getSource() != null) {
                return l.getSource();
            }
            DynamicObjectType t = new DynamicObjectType("");
            DynamicObjectCollection c = new DynamicObjectCollection(t);
            for (Map<String, Object> m : l.getRows()) {
                DynamicObject o = new DynamicObject(t);
                for (Map.Entry<String, Object> e : m.entrySet()) {
                    if (t.getProperty(e.getKey()) == null) {
                        t.addProperty(new DynamicProperty(e.getKey(), null));
                    }
                    o.set(e.getKey(), e.getValue());
                }
                c.add(o);
            }
            return c;
        };
    }

    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds);
}
