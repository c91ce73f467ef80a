// Stand-in for the Kingdee Cosmic platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes rows (and their entries) by id or filter.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static void delete(DynamicObjectType type, Object[] pks) {
        DataStore.delete(type, pks == null ? null : Arrays.asList(pks));
    }

    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }
}
