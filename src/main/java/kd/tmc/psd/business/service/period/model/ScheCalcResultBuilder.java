/*
 * Fluent builder that fills one ScheCalcResult through its setters; each setter returns the
 * builder so calls chain, and build returns the result that was filled.
 */
package kd.tmc.psd.business.service.period.model;

import java.util.Date;

public class ScheCalcResultBuilder {
    /**
     * Each builder owns a single result and build does not copy it, so the calculators call
     * create() again for every period; reusing a builder would change results already added to a
     * list.
     */
    private ScheCalcResult result = new ScheCalcResult();

    public static ScheCalcResultBuilder create() {
        return new ScheCalcResultBuilder();
    }

    public ScheCalcResultBuilder periodNum(Integer periodNum) {
        result.setPeriodNum(periodNum);
        return this;
    }

    public ScheCalcResultBuilder name(String name) {
        result.setName(name);
        return this;
    }

    public ScheCalcResultBuilder startDate(Date startDate) {
        result.setStartDate(startDate);
        return this;
    }

    public ScheCalcResultBuilder endDate(Date endDate) {
        result.setEndDate(endDate);
        return this;
    }

    public ScheCalcResultBuilder diffDays(Integer diffDays) {
        result.setDiffDays(diffDays);
        return this;
    }

    public ScheCalcResultBuilder periodId(Long periodId) {
        result.setPeriodId(periodId);
        return this;
    }

    public ScheCalcResult build() {
        return result;
    }
}
