/*
 * Holds one summary schedule entry as a serializable bean: a name, a dimension type and its value,
 * internal fund and bill scales with their total amounts, and a primary priority rule id. Apart
 * from plain accessors, its only logic is matching a PayScheSumData against the stored dimension
 * value.
 */
package kd.tmc.psd.business.service.paysche.sumsche.data;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.psd.business.service.paysche.data.sum.PayScheSumData;

/**
 * All fields stay null until set, and setters store values as given, with no validation, rounding
 * or scale applied to the BigDecimal scales and amounts.
 */
public class SumScheInfo implements Serializable {
    /** 名称 */
    private String name;
    /** 汇总维度 */
    private String sumDimType;
    /** 汇总维度值 */
    private String sumDimVal;
    /** 内部资金排程比例 */
    private BigDecimal fundScale;
    /** 单据内部排程比例 */
    private BigDecimal billScale;
    /** 内部资金总金额 */
    private BigDecimal fundTotalAmt;
    /** 单据内部总金额 */
    private BigDecimal billTotalAmt;
    /** 主优先级规则ID */
    private Long primaryRuleId;

    /**
     * Matches by exact, case-sensitive string equality between the sum data's dimension value and
     * sumDimVal, so sumData must not be null. A null value on the sum data returns false, and a
     * null sumDimVal never matches because equals(null) is false. The dimension type is not
     * compared, so entries with the same value but different types all match the same sum data.
     */
    public boolean isMatchSumData(PayScheSumData sumData){
        String dimVal = sumData.getDimVal();
        if(dimVal == null) return false;
        return dimVal.equals(this.sumDimVal);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSumDimType() {
        return sumDimType;
    }

    public void setSumDimType(String sumDimType) {
        this.sumDimType = sumDimType;
    }

    public String getSumDimVal() {
        return sumDimVal;
    }

    public void setSumDimVal(String sumDimVal) {
        this.sumDimVal = sumDimVal;
    }

    public BigDecimal getFundScale() {
        return fundScale;
    }

    public void setFundScale(BigDecimal fundScale) {
        this.fundScale = fundScale;
    }

    public BigDecimal getBillScale() {
        return billScale;
    }

    public void setBillScale(BigDecimal billScale) {
        this.billScale = billScale;
    }

    public BigDecimal getFundTotalAmt() {
        return fundTotalAmt;
    }

    public void setFundTotalAmt(BigDecimal fundTotalAmt) {
        this.fundTotalAmt = fundTotalAmt;
    }

    public BigDecimal getBillTotalAmt() {
        return billTotalAmt;
    }

    public void setBillTotalAmt(BigDecimal billTotalAmt) {
        this.billTotalAmt = billTotalAmt;
    }

    public Long getPrimaryRuleId() {
        return primaryRuleId;
    }

    public void setPrimaryRuleId(Long primaryRuleId) {
        this.primaryRuleId = primaryRuleId;
    }
}
