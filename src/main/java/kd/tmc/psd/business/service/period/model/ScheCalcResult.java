/*
 * Plain holder for one calculated schedule time range: its number, name, start and end dates, a
 * day difference and a period id. All values are boxed and stay null until set.
 */
package kd.tmc.psd.business.service.period.model;

import java.util.Date;

/**
 * 排程周期计算结果：一个排程时间范围
 */
public class ScheCalcResult {

    /**
     * Period number, the same kind of value getPeriodName formats into a period name.
     */
    private Integer periodNum;

    private String name;

    private Date startDate;

    private Date endDate;

    /**
     * Boxed, so an unset difference stays null rather than 0.
     */
    private Integer diffDays;

    /**
     * Also null until a period id is assigned.
     */
    private Long periodId;

    public Integer getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(Integer periodNum) {
        this.periodNum = periodNum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getDiffDays() {
        return diffDays;
    }

    public void setDiffDays(Integer diffDays) {
        this.diffDays = diffDays;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
}
