// Stand-in for the Kingdee Cosmic platform's kd.bos.entity.datamodel.IDataModel: a form view's data model (implemented by the caller).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObjectCollection getEntryEntity(String entryName);

    void setValue(String name, Object value, int rowIndex);
}
