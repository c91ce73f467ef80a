/*
 * Describes one operation on payment schedule data: the sum node and schedule ids it targets,
 * whether it covers the whole document, its display name and a merge-archive flag. Subclasses must
 * implement doOperate, which receives sum data and schedule rows and returns a typed
 * PayScheProcessResult. They may also override the package-private hooks, which do nothing by
 * default. The constructor chosen sets the scope: the id-list forms set entireOperate false,
 * unless the boolean form says otherwise. The name-only, sumId-plus-name and no-argument forms set
 * it true.
 */
package kd.tmc.psd.business.service.paysche.controller;

import java.util.List;

import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.SumScheData;

/**
 * 付款计划单据某项操作
 */
public abstract class PayScheFormOperate<T extends SumScheData, R> {
    // 汇总节点id
    private Long sumId;
    // 付款计划id
    private List<Long> scheIdList;
    // 整单操作
    private boolean entireOperate;
    // 操作名称
    private String opName;
    // 是否归档合并
    private boolean isMergerArchive = false;

    /**
     * A partial operation with a name; the other id-list constructors leave opName null.
     */
    public PayScheFormOperate(Long sumId, List<Long> scheIdList, String opName){
        this.sumId = sumId;
        this.scheIdList = scheIdList;
        this.opName = opName;
        this.entireOperate = false;
    }

    public PayScheFormOperate(Long sumId, List<Long> scheIdList){
        this.sumId = sumId;
        this.scheIdList = scheIdList;
        this.entireOperate = false;
    }

    /**
     * The only constructor that sets isMergerArchive; all the others keep the default false.
     */
    public PayScheFormOperate(boolean isMergerArchive, Long sumId, List<Long> scheIdList){
        this.sumId = sumId;
        this.scheIdList = scheIdList;
        this.entireOperate = false;
        this.isMergerArchive = isMergerArchive;
    }

    /**
     * Lets the caller choose the scope explicitly; opName stays null.
     */
    public PayScheFormOperate(Long sumId, List<Long> scheIdList, boolean entireOperate){
        this.sumId = sumId;
        this.scheIdList = scheIdList;
        this.entireOperate = entireOperate;
    }

    /**
     * A whole-document operation on one sum node; scheIdList stays null.
     */
    public PayScheFormOperate(Long sumId, String opName){
        this.opName = opName;
        this.sumId = sumId;
        this.entireOperate = true;
    }

    public PayScheFormOperate(String opName){
        this.opName = opName;
        this.sumId = null;
        this.entireOperate = true;
    }

    /**
     * A whole-document operation with no name and no sum node.
     */
    public PayScheFormOperate(){
        this.sumId = null;
        this.entireOperate = true;
    }

    /**
     * Empty by default. An override, such as the one in updateTransferAmt, edits the given list in
     * place.
     */
    void filterScheData(List<PayScheCalcModel> scheDataList){

    }
    void beforeDoOpreation(List<PayScheCalcModel> scheDataList){}
    abstract PayScheProcessResult<R> doOperate(List<T> sumDataList, List<PayScheCalcModel> scheDataList);
    void afterDoOpreation(List<PayScheCalcModel> scheCalcModels){}
    void updateCacheBeforeOpreation(List<PayScheCalcModel> updateCacheDatas){}

    public Long getSumId() {
        return sumId;
    }

    public void setSumId(Long sumId) {
        this.sumId = sumId;
    }

    public List<Long> getScheIdList() {
        return scheIdList;
    }

    public void setScheIdList(List<Long> scheIdList) {
        this.scheIdList = scheIdList;
    }

    public boolean isEntireOperate() {
        return entireOperate;
    }

    public void setEntireOperate(boolean entireOperate) {
        this.entireOperate = entireOperate;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public boolean isMergerArchive() {
        return isMergerArchive;
    }

    public void setMergerArchive(boolean mergerArchive) {
        isMergerArchive = mergerArchive;
    }
}
