// Stand-in for the Kingdee Cosmic platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a named field of a DynamicObjectType with its schema kind (text, amount, long, ...).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class DynamicProperty {
    protected String name;
    protected String kind;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    /** Schema type: text, multilang, amount, integer, long, boolean, date, basedata, itemclass, mulbasedata, entry. */
    public String getKind() {
        return kind;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public String toString() {
        return name;
    }
}
