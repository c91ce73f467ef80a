// Stand-in for the Kingdee Cosmic platform's kd.bos.data.collect.model.DataCollect: a tracking ("buried point") event record.
package kd.bos.data.collect.model;

import java.util.Date;
import java.util.Map;

public class DataCollect {
    private String formId;
    private String projectId;
    private String storeId;
    private String eventName;
    private Date creatTime;
    private Map<String, String> cusData;

    public DataCollect() {
    }

    public void setCreatTime(Date creatTime) {
        this.creatTime = creatTime;
    }

    public void setCusData(Map<String, String> cusData) {
        this.cusData = cusData;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    @Override
    public String toString() {
        return "DataCollect{formId=" + formId + ", projectId=" + projectId + ", storeId=" + storeId + ", eventName="
                + eventName + ", creatTime=" + creatTime + ", cusData=" + cusData + "}";
    }
}
