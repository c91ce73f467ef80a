/*
 * Converts payment-schedule records between platform dynamic objects and PayScheCalcModel
 * instances, in both directions. The constructor loads the configuration list once. For each
 * configured entry, transDataToCalcModel builds one PaySchePropVal. It reads the value from the
 * bill field name when the object is a psd_schedulebill, and from the calc field name otherwise.
 * Base-data values are reduced to primary keys on the way in. On the way back,
 * transCalcModelPropsToPayScheData uses a shared PayScheBaseDataProvider to turn keys back into
 * objects and rebuilds the draft-info entry. The two transCalcModelToCalcEntry variants push model
 * values into form rows of entryentity or flatten them into maps.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PaySchePropVal;
import kd.tmc.psd.business.service.paysche.data.config.PayScheConfigData;
import kd.tmc.psd.business.service.paysche.data.provider.PayScheBaseDataProvider;
import kd.tmc.psd.common.helper.LoggerPrintHelper;
import kd.tmc.psd.common.untils.StringUtils;

/**
 * @Description: 排程计算数据转换
 */
public class PayScheDataTransfer {

    private static Log logger = LogFactory.getLog(PayScheDataTransfer.class);

    /**
     * Loaded once per instance in the constructor; every conversion walks it in list order, so
     * each model's data map gets one key per configured calc field name.
     */
    private List<PayScheConfigData> psdConfigDataList;

    public PayScheDataTransfer() {
        this.psdConfigDataList = PayScheConfigData.load();
    }

    /**
     * @Description: 动态对象转换成付款排程计算模型集合
     */
    public List<PayScheCalcModel> transScheDataToCalcModelList(List<DynamicObject> dataList) {
        // Null or empty input yields Collections.emptyList(), which is immutable, so callers must
        // not add to the returned list.
        if (dataList == null || dataList.size() == 0) {
            return Collections.emptyList();
        }
        List<PayScheCalcModel> modelList = new ArrayList<>(10);
        for (DynamicObject data : dataList) {
            // Each input object yields exactly one model, kept in input order.
            PayScheCalcModel calcModel = transDataToCalcModel(data);
            modelList.add(calcModel);
        }
        logger.info("transScheDataToCalcModelList 转换之后的模型数据: {}", PayScheCalcModel.serializeList(modelList));

        return modelList;
    }

    /**
     * Builds the model from the configuration rather than from the object's own fields. The data
     * map is keyed by calc field name, so two configs with the same calc name leave only the later
     * one.
     */
    public PayScheCalcModel transDataToCalcModel(DynamicObject data) {
        Map<String, PaySchePropVal> dataMap = new HashMap<>(10);
        PayScheCalcModel calcModel = new PayScheCalcModel(dataMap);
        DynamicObjectType objectType = data.getDynamicObjectType();
        for (PayScheConfigData configData : this.psdConfigDataList) {
            String scheCalcProp = configData.getScheCalcProp();
            String scheBillProp = configData.getScheBillProp();
            boolean editable = configData.isEditable();
            boolean unique = configData.isUnique();
            PaySchePropVal propVal = new PaySchePropVal();
            propVal.setScheCalcProp(scheCalcProp);
            propVal.setScheProp(scheBillProp);
            propVal.setEditable(editable);
            propVal.setCombineUnique(unique);
            propVal.setPayScheDataSetting(configData.getPayScheDataSetting());
            DynamicProperty prop = null;
            // For a schedule bill, a config with an empty bill field name finds no property.
            // Otherwise the calc field name is used. Either way, an entry with no property is
            // still put in the map, just without setPropVal being called.
            if ("psd_schedulebill".equals(objectType.getName())) {
                if (EmptyUtil.isNotEmpty(scheBillProp)) {
                    prop = objectType.getProperty(scheBillProp);
                }
            } else {
                prop = objectType.getProperty(scheCalcProp);
            }
            if (prop != null) {
                setPropVal(propVal, prop, prop.getValue(data));
            }
            dataMap.put(scheCalcProp, propVal);
        }

        // A schedule bill takes its id from its primary key and also loads its draft rows. Any
        // other object reads the id from its e_id field instead.
        if ("psd_schedulebill".equals(objectType.getName())) {
            calcModel.setScheId((Long) data.getPkValue());
            calcModel.initPayScheDraftInfo(data.getDynamicObjectCollection("draftinfoentry"));
        } else {
            calcModel.setScheId(data.getLong("e_id"));
        }
        // Only the first row of entrys supplies the pay bill id; later rows are ignored, and a
        // missing or empty collection leaves it unset.
        if (data.containsProperty("entrys")) {
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
            if (entries != null && entries.size() > 0) {
                DynamicObject entry = entries.get(0);
                long payBillId = entry.getLong("e_payid");
                calcModel.setPayBillId(payBillId);
            }
        }
        logger.info("transDataToCalcModel 转换结果: {}", calcModel.serialize());
        return calcModel;
    }

    /**
     * @Description: 设置排程模型字段对应的值
     */
    private void setPropVal(PaySchePropVal propVal, DynamicProperty prop, Object val) {
        // A single base-data value is replaced by its primary key. A multi base-data collection
        // becomes a list of the keys found under fbasedataid in each row, so rows pointing at ids
        // 11 and 12 give [11, 12]. All other values are stored unchanged, and null is stored as
        // null.
        if (val != null) {
            if (prop instanceof BasedataProp) {
                DynamicObject baseDataVal = (DynamicObject) val;
                val = baseDataVal.getPkValue();
            } else if (prop instanceof MulBasedataProp) {
                DynamicObjectCollection multiBaseDataVal = (DynamicObjectCollection) val;
                val = multiBaseDataVal.stream().map(o -> {
                    return o.getDynamicObject("fbasedataid").getPkValue();
                }).collect(Collectors.toList());
            }
            propVal.setData(val);
        } else {
            propVal.setData(null);
        }
    }

    /**
     * @Description: 排程计算模型字段转换到排程单动态对象中
     */
    public void transCalcModelPropsToPayScheData(List<DynamicObject> scheDataList, List<PayScheCalcModel> calcModelList, Map<String, PayScheCalcModel> mergeData) {
        // One provider is built from the whole model list and shared by every model in the loop
        // below.
        PayScheBaseDataProvider dataProvider = new PayScheBaseDataProvider(calcModelList);
        // Schedule objects are indexed by primary key, and duplicate keys keep the first object. A
        // model whose scheId matches no object is skipped without error.
        Map<Object, DynamicObject> scheDataMap = scheDataList.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (a, b) -> a));
        for (PayScheCalcModel calcModel : calcModelList) {
            Long scheId = calcModel.getScheId();
            DynamicObject scheData = scheDataMap.get(scheId);
            if (scheData == null) {
                continue;
            }
            this.transCalcModelPropsToPayScheData(scheData, calcModel, dataProvider, mergeData);
        }
        logger.info("---- 排程计算信息转换到排程单对象中，转换结果: {}", LoggerPrintHelper.printDyObjLoggerByToString(scheDataList.toArray(new DynamicObject[0])));
    }

    /**
     * @Description: 排程计算模型字段转换到排程单动态对象中
     */
    public void transCalcModelPropsToPayScheData(DynamicObject scheData, PayScheCalcModel calcModel, PayScheBaseDataProvider dataProvider, Map<String, PayScheCalcModel> mergeData) {
        logger.info("---- 排程计算信息转换到排程单对象中,方法参数: calcModel={}", calcModel.serialize());
        // Entries with no bill field name are skipped. The field type is looked up on the calc
        // entry type by calc name, not on the schedule bill, so the conversion follows the
        // calc-entry field's type.
        for (PaySchePropVal propVal : calcModel.getDataMap().values()) {
            String propName = propVal.getScheProp();
            if (EmptyUtil.isEmpty(propName)) {
                continue;
            }
            DynamicProperty prop = dataProvider.getCalcEntryProp().getProperty(propVal.getScheCalcProp());
            if (prop instanceof BasedataProp) {
                logger.info("{} 为基础数据类型。", prop);
                String entityType;
                // For an item-class field, the target entity type is not fixed. It is read from
                // the model's value of the field named by getTypePropName, so that field must be
                // in the model's data map.
                if (prop instanceof ItemClassProp) {
                    entityType = (String) calcModel.getCalcPropVal(((ItemClassProp) prop).getTypePropName());
                } else {
                    entityType = ((BasedataProp) prop).getBaseEntityId();
                }
                entityType = StringUtils.checkEntityType(entityType, "cas_recbill_f7", "cas_recbill");
                DynamicObject baseDataVal = dataProvider.getBaseData(entityType, propVal.getData());
                scheData.set(propName, baseDataVal);
            } else if (prop instanceof MulBasedataProp) {
                logger.info("{} 为多基础数据类型。", prop);
                String entityType = ((MulBasedataProp) prop).getBaseEntityId();
                // The stored value must be the key list produced by setPropVal. An empty result
                // clears the bill field to null rather than setting an empty collection.
                List<DynamicObject> baseDataList = dataProvider.getMultiBaseData(entityType, (List) propVal.getData());
                if (baseDataList.size() > 0) {
                    DynamicObjectCollection multiPropVal = TmcDataServiceHelper.generateMultiPropValue(scheData, propName, baseDataList.toArray(new DynamicObject[0]));
                    scheData.set(propName, multiPropVal);
                } else {
                    scheData.set(propName, null);
                }
            } else {
                scheData.set(propName, propVal.getData());
            }

        }
        // The model's own draft rows are the default; getPayScheDraftInfos may swap in the merged
        // batch's rows. The bill's draftinfoentry is then cleared and rebuilt, so its previous
        // rows are always discarded, even when the list is empty.
        List<PayScheDraftInfo> payScheDraftInfos = calcModel.getPayScheDraftInfos();
        payScheDraftInfos = getPayScheDraftInfos(scheData, calcModel, dataProvider, mergeData, payScheDraftInfos);
        DynamicObjectCollection draftinfoEntryCol = scheData.getDynamicObjectCollection("draftinfoentry");
        draftinfoEntryCol.clear();
        if (EmptyUtil.isNoEmpty(payScheDraftInfos)) {
            for (PayScheDraftInfo payScheDraftInfo : payScheDraftInfos) {
                DynamicObject dynamicObject = draftinfoEntryCol.addNew();
                dynamicObject.set("de_draftinfo", payScheDraftInfo.getDraftId());
                dynamicObject.set("de_transferamt", payScheDraftInfo.getTransferAmt());
                dynamicObject.set("de_draftlogid", payScheDraftInfo.getDraftLogId());
            }
        }
        logger.info("---- 排程计算信息转换到排程单对象中,转换结果: scheData={}", LoggerPrintHelper.printDyObjLoggerByToString(new DynamicObject[]{scheData}));
    }

    /**
     * 按批次号从合并数据中取票据信息，并回写排程单的票据号字段；无合并票据信息时返回原票据信息。
     */
    @SuppressWarnings("all")
    private List<PayScheDraftInfo> getPayScheDraftInfos(DynamicObject scheData, PayScheCalcModel calcModel, PayScheBaseDataProvider dataProvider, Map<String, PayScheCalcModel> mergeData, List<PayScheDraftInfo> payScheDraftInfos) {
        // There are three early exits, each returning the caller's list unchanged: no batch
        // number, no merged model for it, or a merged model without draft rows. When the merged
        // rows are used, they are returned even if loading yields no drafts, in which case draftno
        // is left as it was.
        String batchNum = calcModel.getBatchnum();
        if (StringUtils.isEmpty(batchNum)) {
            return payScheDraftInfos;
        }
        PayScheCalcModel payScheCalcModel = mergeData.get(batchNum);
        if (payScheCalcModel == null) {
            return payScheDraftInfos;
        }
        List<PayScheDraftInfo> draftInfos = payScheCalcModel.getPayScheDraftInfos();
        if (draftInfos == null || draftInfos.size() == 0) {
            return payScheDraftInfos;
        }
        // Collecting into a set drops duplicate draft ids before the load.
        Set<Long> draftIds = draftInfos.stream().map(o -> o.getDraftId()).collect(Collectors.toSet());
        DynamicObject[] drafts = TmcDataServiceHelper.load(draftIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        if (drafts.length > 0) {
            DynamicObjectCollection multiPropVal = TmcDataServiceHelper.generateMultiPropValue(scheData, "draftno", drafts);
            scheData.set("draftno", multiPropVal);
        }
        return draftInfos;
    }

    /**
     * 付款排程计算信息转换到计算单据动态对象模型中
     *
     * @param onlyForMulBaseData 是否只处理多基础数据类型的值，其他的情况不处理
     */
    public void transCalcModelToCalcEntry(IDataModel dataModel, PayScheCalcModel calcModel, int rowIndex, boolean onlyForMulBaseData) {
        // Writes one model into row rowIndex of entryentity. The data model supplies the field
        // types that decide how each value is written.
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        DynamicObjectType entityType = entryEntity.getDynamicObjectType();
        Map<String, PaySchePropVal> dataMap = calcModel.getDataMap();
        List<PaySchePropVal> propValList = new ArrayList<>(dataMap.values());
        /**
         * 排序，基础数据及多基础数据类型字段排到后面。
         */
        propValList.sort((o1, o2) -> {
            // Base-data and multi base-data fields get weight 100 and others 0. For example, plain
            // versus base data gives 0 - 100 = -100, so plain fields come first. List.sort is
            // stable, so fields of equal weight keep their map order.
            int sort1 = 0, sort2 = 0;
            DynamicProperty prop1 = entityType.getProperty(o1.getScheCalcProp());
            DynamicProperty prop2 = entityType.getProperty(o2.getScheCalcProp());
            if (prop1 instanceof BasedataProp || prop1 instanceof MulBasedataProp) {
                sort1 = 100;
            }
            if (prop2 instanceof BasedataProp || prop2 instanceof MulBasedataProp) {
                sort2 = 100;
            }
            return sort1 - sort2;
        });

        for (PaySchePropVal propVal : propValList) {
            String propName = propVal.getScheCalcProp();
            Object val = propVal.getData();
            DynamicProperty property = entityType.getProperty(propName);
            // Multi base-data fields are written even when onlyForMulBaseData is true: a non-empty
            // key list is passed as an array, and a null or empty one clears the cell.
            if (property instanceof MulBasedataProp) {
                List<Object> valList = (List<Object>) val;
                if (valList != null && valList.size() > 0) {
                    dataModel.setValue(propName, valList.toArray(), rowIndex);
                } else {
                    dataModel.setValue(propName, null, rowIndex);
                }
            } else if (!onlyForMulBaseData) {
                try {
                    dataModel.setValue(propName, val, rowIndex);
                } catch (Exception e) {
                    logger.info("error:", e);
                }
            }
        }
    }

    /**
     * @Description: 付款排程计算信息转换为计算分录数据Map集合（不含多基础数据类型字段）
     */
    public List<Map<String, Object>> transCalcModelToCalcEntry(IDataModel dataModel, List<PayScheCalcModel> calcModelList) {
        // Builds one map per model, in list order, with every field except multi base-data ones.
        // Base-data values stay as primary keys; the data model is used only to look up field
        // types.
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        DynamicObjectType entityType = entryEntity.getDynamicObjectType();
        return calcModelList.stream().map(o -> {
            Map<String, Object> dataMap = new HashMap<>();
            for (PaySchePropVal propVal : o.getDataMap().values()) {
                DynamicProperty prop = entityType.getProperty(propVal.getScheCalcProp());
                if (!(prop instanceof MulBasedataProp)) {
                    dataMap.put(propVal.getScheCalcProp(), propVal.getData());
                }
            }
            return dataMap;
        }).collect(Collectors.toList());
    }
}
