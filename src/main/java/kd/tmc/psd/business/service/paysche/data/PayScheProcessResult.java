/*
 * Carries the outcome of a reload or calculation: an optional result of type T, error messages,
 * and flags for reloading, strict validation, confirmation and models to delete. Success depends
 * only on the error list. The no-argument and result-only constructors start with a fresh empty
 * list; the list-taking constructors keep the caller's list object.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;

/**
 * @Description: 付款排程重载单据数据、计算处理结果
 */
public class PayScheProcessResult<T> {

    private List<String> errMsgList;
    private T result;
    private boolean reload;
    private boolean strictValidate;
    private boolean needConfirm;
    private List<PayScheCalcModel> needDeleteDataList;

    public PayScheProcessResult() {
        this.errMsgList = new ArrayList<>();
    }

    public PayScheProcessResult(T result) {
        this.result = result;
        this.errMsgList = new ArrayList<>();
    }

    /**
     * A null list is kept as null; isSuccess then reports success, but addErrorMessage requires a
     * non-null list.
     */
    public PayScheProcessResult(List<String> errMsgList) {
        this.errMsgList = errMsgList;
    }

    public PayScheProcessResult(List<String> errMsgList, T result) {
        this.errMsgList = errMsgList;
        this.result = result;
    }

    public void addErrorMessage(String errMsg) {
        this.errMsgList.add(errMsg);
    }

    /**
     * Success means no error messages: the list is null or empty, whatever the result or the flags
     * hold.
     */
    public boolean isSuccess() {
        return errMsgList == null || errMsgList.size() == 0;
    }

    public List<String> getErrMsgList() {
        return errMsgList;
    }

    public void setErrMsgList(List<String> errMsgList) {
        this.errMsgList = errMsgList;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public boolean isReload() {
        return reload;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    public boolean isStrictValidate() {
        return strictValidate;
    }

    public void setStrictValidate(boolean strictValidate) {
        this.strictValidate = strictValidate;
    }

    public boolean isNeedConfirm() {
        return needConfirm;
    }

    public void setNeedConfirm(boolean needConfirm) {
        this.needConfirm = needConfirm;
    }

    public List<PayScheCalcModel> getNeedDeleteDataList() {
        return needDeleteDataList;
    }

    public void setNeedDeleteDataList(List<PayScheCalcModel> needDeleteDataList) {
        this.needDeleteDataList = needDeleteDataList;
    }
}
