// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.helper.TmcDataServiceHelper: delegates to the platform data helpers; clone is a deep copy that is not from the database.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {
    /** Same values and pk, copied entry rows with new row ids; not recognised as from the database. */
    public static DynamicObject clone(DynamicObject obj) {
        return obj.copy(true);
    }

    public static int count(String entity, QFilter[] filters) {
        return DataStore.loadWhere(entity, filters, null, -1).size();
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    /** A multi-basedata value for obj's property: one row per object, "fbasedataid" = the object. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject obj, String prop, DynamicObject[] objs) {
        DynamicObjectCollection live = obj.getDynamicObjectCollection(prop);
        DynamicObjectCollection c = new DynamicObjectCollection(live.getDynamicObjectType());
        for (DynamicObject o : objs == null ? new DynamicObject[0] : objs) {
            DynamicObject row = new DynamicObject(c.getDynamicObjectType());
            row.set("fbasedataid", o);
            c.add(row);
        }
        return c;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, select, filters);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return DataStore.loadWhere(entity, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        List<DynamicObject> l = DataStore.loadWhere(entity, filters, null, -1);
        for (DynamicObject o : l) {
            m.put(o.getPkValue(), o);
        }
        return m;
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, select, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    public static Object[] save(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }
}
