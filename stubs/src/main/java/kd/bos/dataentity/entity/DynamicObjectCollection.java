// Stand-in for the Kingdee Cosmic platform's kd.bos.dataentity.entity.DynamicObjectCollection: a live list of rows of one item type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** Adds and returns a new row of the item type, with a new id (and seq). */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        if (itemType != null && itemType.getProperty("id") != null) {
            row.set("id", DB.genLongId(""));
        }
        if (itemType != null && itemType.getProperty("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        if (itemType == null && !isEmpty()) {
            return get(0).getDynamicObjectType();
        }
        if (itemType == null) {
            itemType = new DynamicObjectType("");
        }
        return itemType;
    }
}
