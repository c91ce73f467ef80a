// Stand-in for the Kingdee treasury SDK's kd.sdk.tmc.psd.extpoint.param.PaySchedulePropVal: one value of a schedule row (calc property, bill property, data).
package kd.sdk.tmc.psd.extpoint.param;

public class PaySchedulePropVal<T> {
    private String scheCalcProp;
    private String scheProp;
    private T data;

    public PaySchedulePropVal() {
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getScheCalcProp() {
        return scheCalcProp;
    }

    public void setScheCalcProp(String scheCalcProp) {
        this.scheCalcProp = scheCalcProp;
    }

    public String getScheProp() {
        return scheProp;
    }

    public void setScheProp(String scheProp) {
        this.scheProp = scheProp;
    }
}
