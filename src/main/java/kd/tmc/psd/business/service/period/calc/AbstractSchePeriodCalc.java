/*
 * Base for schedule period calculations whose constructor runs calculate immediately, so the
 * results are in the given list as soon as the object exists.
 */
package kd.tmc.psd.business.service.period.calc;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.psd.business.service.period.model.ScheCalcResult;
import kd.tmc.psd.business.service.period.model.SchePeriod;

/**
 * 排程周期计算：构造时即按周期设置计算出各排程时间范围，放入给定的结果列表
 */
public abstract class AbstractSchePeriodCalc {

    public AbstractSchePeriodCalc(List<ScheCalcResult> calcResult, SchePeriod schePeriod) {
        // Because calculate is called from the constructor, subclass field initialisers have not
        // yet run when it executes.
        calculate(calcResult, schePeriod);
    }

    protected abstract void calculate(List<ScheCalcResult> calcResult, SchePeriod schePeriod);

    /**
     * @return 期间名称，如 2024年第3期
     */
    protected String getPeriodName(Integer year, int periodNum) {
        // The year and period number are inserted into a localised pattern.
        return String.format(ResManager.loadKDString("%1$s年第%2$s期", "AbstractSchePeriodCalc_0", "tmc-psd-business"),
                year, periodNum);
    }
}
