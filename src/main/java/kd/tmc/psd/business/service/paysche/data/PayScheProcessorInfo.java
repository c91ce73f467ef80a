/*
 * Serializable holder of parameters passed to payment-schedule processors: organization, period
 * type, dimension type, date range and a page id string. It has only getters and setters, with no
 * checks, and every field is null until set.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.io.Serializable;
import java.util.Date;

/**
 * @Description: 付款排程处理器信息，用于传递参数
 */
public class PayScheProcessorInfo implements Serializable {

    /**
     * Boxed types let an unset organization or period type stay null rather than defaulting to
     * zero.
     */
    private Long orgId;
    private Long periodTypeId;
    private String dimType;
    private Date startDate;
    private Date endDate;
    private String pageIdForBids;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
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

    public String getPageIdForBids() {
        return pageIdForBids;
    }

    public void setPageIdForBids(String pageIdForBids) {
        this.pageIdForBids = pageIdForBids;
    }
}
