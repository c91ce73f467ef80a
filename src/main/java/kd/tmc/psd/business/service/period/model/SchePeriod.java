/*
 * Holds the settings that drive the period calculators: year, cycle, scheduling options, period
 * type and work calendar. fromDynamicObject fills it from a stored entity. The calculators read
 * the year, the cycle and the period type. Start and end dates are not stored but are derived from
 * the year on each call.
 */
package kd.tmc.psd.business.service.period.model;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.DateUtils;

public class SchePeriod {
    private Integer year;
    private String cycle;// 周期类型
    private String autoScheType;// 自动排程方式
    private Integer periodDay;// 自定义天数
    private Boolean isSkipHol;// 排程日是否跳过节假日
    private boolean merge;// 合并日期
    private String[] fixedDay;// 每月固定日期
    private String periodTypeId;// 期间类型
    private List<Long> useOrgs;
    /**
     * Defaults to 0, and fromDynamicObject also writes 0 when the entity has no work calendar, so
     * "none" is 0 rather than null.
     */
    private Long workCalandarId = 0l;

    /**
     * Computed from year on every call, so setYear must be called before the calculators ask for
     * the start or end date.
     */
    public Date getStartDate() {
        return DateUtils.getYearFirst(getYear());
    }

    public Date getEndDate() {
        return DateUtils.getYearLast(getYear());
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public String getCycle() {
        return cycle;
    }

    public void setCycle(String cycle) {
        this.cycle = cycle;
    }

    public String getAutoScheType() {
        return autoScheType;
    }

    public void setAutoScheType(String autoScheType) {
        this.autoScheType = autoScheType;
    }

    public Integer getPeriodDay() {
        return periodDay;
    }

    public void setPeriodDay(Integer periodDay) {
        this.periodDay = periodDay;
    }

    public Boolean getIsSkipHol() {
        return isSkipHol;
    }

    public void setIsSkipHol(Boolean isSkipHol) {
        this.isSkipHol = isSkipHol;
    }

    public boolean isMerge() {
        return merge;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    public String[] getFixedDay() {
        return fixedDay;
    }

    public void setFixedDay(String[] fixedDay) {
        this.fixedDay = fixedDay;
    }

    public String getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(String periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public List<Long> getUseOrgs() {
        return useOrgs;
    }

    public void setUseOrgs(List<Long> useOrgs) {
        this.useOrgs = useOrgs;
    }

    public Long getWorkCalandarId() {
        return workCalandarId;
    }

    public void setWorkCalandarId(Long workCalandarId) {
        this.workCalandarId = workCalandarId;
    }

    public static SchePeriod fromDynamicObject(DynamicObject obj) {
        SchePeriod schePeriod = new SchePeriod();
        // The comma-separated fixed dates become an array, e.g. "5,20" gives ["5", "20"].
        schePeriod.setFixedDay(obj.getString("fixeddate").split(","));
        schePeriod.setAutoScheType(obj.getString("autoschetype"));
        schePeriod.setIsSkipHol(obj.getBoolean("skiphol"));
        schePeriod.setMerge(obj.getBoolean("mergetype"));
        schePeriod.setCycle(obj.getString("cycle"));
        schePeriod.setPeriodDay(obj.getInt("customday"));
        schePeriod.setYear(obj.getInt("periodyear"));
        // Stored as a string, "0" when no period type is linked; MonthlySchePeriodCalc parses it
        // back with Long.valueOf.
        schePeriod.setPeriodTypeId(Optional.ofNullable(obj.getDynamicObject("periodtype"))
                .map(o -> o.getLong("id")).orElseGet(() -> 0l).toString());
        schePeriod.setWorkCalandarId(Optional.ofNullable(obj.getDynamicObject("workcalendar"))
                .map(o -> o.getLong("id")).orElseGet(() -> 0l));
        return schePeriod;
    }
}
