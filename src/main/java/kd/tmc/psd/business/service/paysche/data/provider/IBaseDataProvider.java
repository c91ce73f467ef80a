/*
 * Contract for looking up loaded base data objects by entity type and id, one at a time or as a
 * list.
 */
package kd.tmc.psd.business.service.paysche.data.provider;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBaseDataProvider {
    
    public List<DynamicObject> getMultiBaseData(String baseProp, List<Object> fieldVals);
    
    public DynamicObject getBaseData(String baseProp, Object fieldVal);

}
