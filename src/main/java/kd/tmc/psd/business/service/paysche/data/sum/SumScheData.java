/*
 * Abstract serializable base holding a summary id and a dimension value with its display name. It
 * declares no abstract methods, so it only shares these three fields and their accessors.
 */
package kd.tmc.psd.business.service.paysche.data.sum;

import java.io.Serializable;

/**
 * 排程合计数据基类：一个汇总维度值一张汇总卡片（缓存在 PayScheDataRepository 中，以 JSON 存取）
 */
public abstract class SumScheData implements Serializable {

    /**
     * Fixed version number for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    // 汇总 id
    private Long summaryId;
    // 汇总维度值
    private String dimVal;
    // 汇总维度值名称
    private String dimName;

    public Long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(Long summaryId) {
        this.summaryId = summaryId;
    }

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }
}
