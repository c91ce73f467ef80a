// Stand-in for the Kingdee Cosmic platform's kd.bos.servicehelper.operation.SaveServiceHelper: stores objects (insert, or update of the fields set; entries replaced); returns the saved objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        return DataStore.save(objs);
    }

    public static void update(DynamicObject[] objs) {
        DataStore.save(objs);
    }
}
