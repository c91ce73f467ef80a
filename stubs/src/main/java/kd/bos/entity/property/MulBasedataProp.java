// Stand-in for the Kingdee Cosmic platform's kd.bos.entity.property.MulBasedataProp: multi-basedata, rows carrying "fbasedataid" (reference) and "fbasedataid_id".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, String baseEntityId, DynamicObjectType itemType) {
        super(name, "mulbasedata", itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
