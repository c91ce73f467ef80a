// Stand-in for the Kingdee Cosmic platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads whole objects (entries, references) from the stand-in database; select lists are ignored (whole objects).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Reads straight from DataStore, so the loadSingleFromCache overloads use no cache, unlike the
 * platform helper, which reads through one; loadSingle(entity, filters) asks DataStore for at most
 * one match.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return DataStore.load(type, pks == null ? null : Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return DataStore.loadWhere(entity, filters, null, -1).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        List<DynamicObject> l = pk == null ? null : DataStore.load(type, Arrays.asList(pk));
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> l = DataStore.loadWhere(entity, filters, null, 1);
        return l.isEmpty() ? null : l.get(0);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
