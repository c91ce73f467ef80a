/*
 * Reads every row of the psd_dataconfig entity into plain config objects and offers two filters
 * over the loaded list. load runs one query with an empty filter array, copies six columns per row
 * into a new object through its setters and returns the objects in query order. getUniqueCalcProps
 * and getCombineCtlCalcProps take that list and return only the calc property names of entries
 * whose matching flag is set. The objects keep no link back to the query, so a list shows the data
 * as it was when load ran.
 */
package kd.tmc.psd.business.service.paysche.data.config;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PayScheConfigData {
    
    /**
     * Name of the calc property this row configures; it is the value both filter methods return.
     */
    private String scheCalcProp;
    
    private String scheBillProp;
    
    private boolean editable;
    
    /**
     * Filled from the combineunique column, not from a column called unique.
     */
    private boolean unique;
    
    private boolean combineControl;
    
    private String payScheDataSetting;
    
    /**
     * Queries the database on every call with no caching; an empty table gives an empty list, not
     * null.
     */
    public static List<PayScheConfigData> load() {
        DynamicObjectCollection psdConfigDataList = QueryServiceHelper.query("psd_dataconfig",
                String.join(",", "schecalcprop", "schebillprop", "editable", "combineunique", "combinecontrol", "payschedataset"), new QFilter[] { });
        List<PayScheConfigData> configList = new ArrayList<>();
        for(DynamicObject configData : psdConfigDataList) {
            String scheCalcProp = configData.getString("schecalcprop");
            String scheBillProp = configData.getString("schebillprop");
            boolean editable = configData.getBoolean("editable");
            boolean unique = configData.getBoolean("combineunique");
            boolean combineControl = configData.getBoolean("combinecontrol");
            String payScheDataSetting = configData.getString("payschedataset");
            
            PayScheConfigData config = new PayScheConfigData();
            config.setScheCalcProp(scheCalcProp);
            config.setScheBillProp(scheBillProp);
            config.setEditable(editable);
            config.setUnique(unique);
            config.setCombineControl(combineControl);
            config.setPayScheDataSetting(payScheDataSetting);
            
            configList.add(config);
        }
        return configList;
    }
    
    /**
     * Keeps list order and duplicates: for entries A (unique), B (not unique) and C (unique) the
     * result is [A, C].
     */
    public static List<String> getUniqueCalcProps(List<PayScheConfigData> configList) {
        return configList.stream().filter(PayScheConfigData::isUnique)
                .map(PayScheConfigData::getScheCalcProp).collect(Collectors.toList());
    }
    
    /**
     * Works like getUniqueCalcProps but filters on the combinecontrol flag, so one config can
     * appear in both results.
     */
    public static List<String> getCombineCtlCalcProps(List<PayScheConfigData> configList) {
        return configList.stream().filter(PayScheConfigData::isCombineControl)
                .map(PayScheConfigData::getScheCalcProp).collect(Collectors.toList());
    }

    public String getScheCalcProp() {
        return scheCalcProp;
    }

    public void setScheCalcProp(String scheCalcProp) {
        this.scheCalcProp = scheCalcProp;
    }

    public String getScheBillProp() {
        return scheBillProp;
    }

    public void setScheBillProp(String scheBillProp) {
        this.scheBillProp = scheBillProp;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isCombineControl() {
        return combineControl;
    }

    public void setCombineControl(boolean combineControl) {
        this.combineControl = combineControl;
    }

    public String getPayScheDataSetting() {
        return payScheDataSetting;
    }

    public void setPayScheDataSetting(String payScheDataSetting) {
        this.payScheDataSetting = payScheDataSetting;
    }
    
}
