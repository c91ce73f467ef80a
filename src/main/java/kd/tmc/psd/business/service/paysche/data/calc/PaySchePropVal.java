/*
 * Pairs a payment-schedule property name and its calculation property name with a typed value and
 * three display flags (editable, visible, unique within a combined group), plus a data-setting
 * string. It is a plain Serializable holder with no checks, so serializing it only works when the
 * runtime type of the value is serializable too.
 */
package kd.tmc.psd.business.service.paysche.data.calc;

import java.io.Serializable;

/**
 * <p>
 *     付款计划属性-值 模型
 * </p>
 **/
public class PaySchePropVal<T> implements Serializable{

    /**
     * 付款计划属性
     */
    private String scheProp;

    /**
     * 付款计划试算属性
     */
    private String scheCalcProp;

    /**
     * 属性-值对应值
     */
    private T data;

    /**
     * 是否可编辑
     */
    private boolean editable;

    /**
     * 是否可见
     */
    private boolean visible;

    /**
     * 从多模式是否组内唯一
     */
    private boolean combineUnique;

    /**
     * 付款计划业务配置-数据设定
     */
    private String payScheDataSetting;

    public String getScheProp() {
        return scheProp;
    }

    public void setScheProp(String scheProp) {
        this.scheProp = scheProp;
    }

    public String getScheCalcProp() {
        return scheCalcProp;
    }

    public void setScheCalcProp(String scheCalcProp) {
        this.scheCalcProp = scheCalcProp;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isCombineUnique() {
        return combineUnique;
    }

    public void setCombineUnique(boolean combineUnique) {
        this.combineUnique = combineUnique;
    }

    /**
     * Returns the value as T with no conversion; what T is depends on the caller.
     */
    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getPayScheDataSetting() {
        return payScheDataSetting;
    }

    public void setPayScheDataSetting(String payScheDataSetting) {
        this.payScheDataSetting = payScheDataSetting;
    }

    @Override
    public String toString() {
        // Shows only the held value, ignoring names and flags; concatenating with an empty string
        // turns a null value into the text "null" instead of throwing.
        return data + "";
    }
}
