/*
 * Preloads every base data object referenced by a batch of calc models, grouped by entity type, so
 * later lookups read from memory. The constructor walks each model's property values and matches
 * each one to a property of the calc entry type. It collects ids from single and multi base data
 * properties, then loads each entity type's ids in one call. getBaseData and getMultiBaseData only
 * read the resulting map. Ids that were not in the constructor's batch, or that the load did not
 * return, come back as null or are left out.
 */
package kd.tmc.psd.business.service.paysche.data.provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PaySchePropVal;
import kd.tmc.psd.common.untils.StringUtils;

public class PayScheBaseDataProvider implements IBaseDataProvider {
    
    private static Log logger = LogFactory.getLog(PayScheBaseDataProvider.class);
    
    /**
     * Entity type mapped to (primary key mapped to loaded object); written only during
     * construction and read by both lookup methods.
     */
    private Map<String, Map<Object, DynamicObject>> baseDataMap = new HashMap<>();
    
    /**
     * Entry type whose property classes decide whether a value holds base data ids.
     */
    private DynamicObjectType calcEntryProp = PayScheCalcModel.getCalcEntryType();
    
    public PayScheBaseDataProvider(List<PayScheCalcModel> calcModelList) {
        initDataMap(calcModelList);
    }

    private void initDataMap(List<PayScheCalcModel> calcModelList) {
        logger.info("---- initDataMap 方法参数为: {}", PayScheCalcModel.serializeList(calcModelList));
        
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
        for(PayScheCalcModel calcModel : calcModelList) {
            for(PaySchePropVal propVal : calcModel.getDataMap().values()) {
                DynamicProperty scheEntryProp = calcEntryProp.getProperty(propVal.getScheCalcProp());
                
                List<Object> idList = new ArrayList<>();
                String entityType;
                // A value whose calc property is missing from the entry type, or whose data is
                // null, adds nothing.
                if(scheEntryProp == null || propVal.getData() == null) {
                    continue;
                }
                
                // ItemClassProp is checked inside the BasedataProp branch; for it the entity type
                // comes from another value of the same model, named by getTypePropName, not from
                // the property metadata.
                if(scheEntryProp instanceof BasedataProp) {
                    // 特殊基础资料
                    if(scheEntryProp instanceof ItemClassProp) {
                        String baseProp = ((ItemClassProp)scheEntryProp).getTypePropName();
                        entityType = (String) calcModel.getCalcPropVal(baseProp);
                    } else {
                        entityType = ((BasedataProp)scheEntryProp).getBaseEntityId();
                    }
                    idList.add(propVal.getData());
                } else if(scheEntryProp instanceof MulBasedataProp){
                    MulBasedataProp mulBaseProp = (MulBasedataProp)scheEntryProp;
                    entityType = mulBaseProp.getBaseEntityId();
                    // Expects the value to be a List of ids; an empty list adds nothing, so no key
                    // is created for that type below.
                    idList.addAll((List<Object>)propVal.getData());
                } else {
                    continue;
                }
                
                // The resolved type is passed through checkEntityType with the two bill entity
                // names shown, and both loading and lookups key on the value it returns.
                entityType = StringUtils.checkEntityType(entityType, "cas_recbill_f7", "cas_recbill");
                if(idList.size() > 0) {
                    Set<Object> idSet = baseDataIdMap.computeIfAbsent(entityType, key -> new HashSet<>());
                    idSet.addAll(idList);
                }
            }
        }
        // 数据加载
        for(Map.Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
            String entityType = entry.getKey();
            Set<Object> idSet = entry.getValue();
            if(idSet.size() > 0) {
                // Uses one load per entity type, and Collectors.toMap throws if two returned
                // objects share a primary key. Keys are the objects' own primary key values, so a
                // lookup id must be equal to them: Long 5L will not match Integer 5.
                Map<Object, DynamicObject> dataMap = Arrays.stream(TmcDataServiceHelper.load(idSet.toArray(), EntityMetadataCache.getDataEntityType(entityType))).collect(Collectors.toMap(DataEntityBase::getPkValue, data -> data));
                baseDataMap.put(entityType, dataMap);
            }
        }
    }
    
    @Override
    public List<DynamicObject> getMultiBaseData(String entityType, List<Object> idList) {
        List<DynamicObject> dataList = new ArrayList<>();
        // A null or empty id list gives an empty list; results keep idList order and drop ids that
        // were not preloaded.
        if(idList == null || idList.size() == 0) {
            return dataList;
        }
        
        Map<Object, DynamicObject> dataMap = baseDataMap.get(entityType);
        if(dataMap == null) {
            return dataList;
        }
        for(Object id : idList) {
            DynamicObject data = dataMap.get(id);
            if(data != null) {
                dataList.add(data);
            } 
        }
        return dataList;
    }

    /**
     * 根据基础资料实体类型和数据ID获得基础资料数据
     */
    @Override
    public DynamicObject getBaseData(String entityType, Object id) {
        // Returns null for a null id, an unknown entity type or an id that was not preloaded.
        if(id == null) {
            return null;
        } 
        Map<Object, DynamicObject> dataMap = baseDataMap.get(entityType);
        DynamicObject data = null;
        if(dataMap != null) {
            data = dataMap.get(id);
        }
        return data;
    }

    public DynamicObjectType getCalcEntryProp() {
        return calcEntryProp;
    }
    
}
