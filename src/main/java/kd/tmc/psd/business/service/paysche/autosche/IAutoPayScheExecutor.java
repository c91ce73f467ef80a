package kd.tmc.psd.business.service.paysche.autosche;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;

/**
 * 自动排程执行器（排票、排款）
 */
public interface IAutoPayScheExecutor {

    /**
     * 对待排程数据执行自动排程
     * @param waitScheDataList 待排程数据
     * @param totalAmt 本次可排的总金额，为空时不限制
     */
    void execute(List<WaitScheData> waitScheDataList, BigDecimal totalAmt);
}
