// Stand-in for the Kingdee Cosmic platform's kd.bos.servicehelper.QueryServiceHelper: flat query rows keyed by the select text, one per entry row when entry fields are selected.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.loadWhere(entity, filters, null, 1).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return DataStore.query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return DataStore.query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return DataStore.query(entity, select, filters, orderBy, top);
    }

    /**
     * The algoKey argument is ignored here, whereas the platform uses it as the key of the DataSet
     * it returns.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = DataStore.query(entity, select, filters, orderBy, -1);
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DynamicObject r : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (DynamicProperty p : rows.getDynamicObjectType().getProperties()) {
                m.put(p.getName(), r.get(p.getName()));
            }
            maps.add(m);
        }
        return new ListDataSet(maps, rows);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection c = DataStore.query(entity, select, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }
}
