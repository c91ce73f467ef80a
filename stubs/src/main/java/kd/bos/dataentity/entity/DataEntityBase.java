// Stand-in for the Kingdee Cosmic platform's kd.bos.dataentity.entity.DataEntityBase: base of DynamicObject.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public Object getPkValue() {
        return null;
    }
}
