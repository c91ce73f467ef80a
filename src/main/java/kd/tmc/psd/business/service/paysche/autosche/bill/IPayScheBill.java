package kd.tmc.psd.business.service.paysche.autosche.bill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;

/**
 * 二开选票扩展接口：实现类配置在付款排程参数 implclass 中（参数 secdev 开启时使用），需有公共无参构造函数。
 */
public interface IPayScheBill {

    /**
     * 为待排程数据选票，选中的票据写入待排程数据，并返回选中的票据 id
     * @param waitScheDataList 待排程数据
     * @param bizPayBills 开票付款可选的商业票据
     * @param bankBills 可选的银行票据
     * @param bizBills 可选的商业票据
     * @param totalAmt 本次可选的总金额，为空时不限制
     * @return 选中的票据 id
     */
    Set<Long> selectBill(List<WaitScheData> waitScheDataList, Set<DraftBillCoreData> bizPayBills,
                         Set<DraftBillCoreData> bankBills, Set<DraftBillCoreData> bizBills, BigDecimal totalAmt);
}
