/*
 * Validates starting a reschedule on selected schedule bills. If the bills come from more than one
 * company, one representative bill per company gets an error. Each bill that is not in the
 * scheduled state, or is not unfrozen, gets its own error. All bill numbers are logged with the
 * reschedule label whatever the outcome. When no bill failed the status or freeze checks, each
 * bill gets a warning-level confirmation that rescheduling cannot be undone; the company check
 * does not affect this warning.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleLog;
import kd.tmc.psd.common.enums.FreezeStatusEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * @description 重新排程发起校验
 */
public class PayScheBillAfreshScheValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list with status, amount, payment, payee and source fields;
     * validate itself reads only company, schedulstatus, freezestatus and billno.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("company");
        selector.add("schedulstatus");//排程状态必须为已排程
        selector.add("batchnum");//合并排程标识
        selector.add("paymenttype");//付款类型
        selector.add("balanceamt");
        selector.add("schedealid");
        selector.add("expectdate");
        selector.add("applydate");
        selector.add("applyamt");
        selector.add("waitpayamt");

        selector.add("scheduletotalamt"); //已排程金额
        selector.add("checktotalamt");    //已兑票金额
        selector.add("amount"); //兑票金额
        selector.add("checkamt");//已兑票净额
        selector.add("draftamt");//兑票金额（票）
        selector.add("checkdraftamt");//兑票金额（票）
        selector.add("draftno");//兑票流水号（票）
        selector.add("withdrawamt");//已退票金额（票）
        selector.add("draftwithdrawamt");//退票金额（票）
        selector.add("withdrawtotalamt");//退票总金额（票）
        selector.add("paymentno");//付款流水号
        selector.add("paybillstatus");//支付状态（票）
        selector.add("draftpayno");//付款流水号（票）
        selector.add("draftpaystatus");//支付状态（票）
        selector.add("schedealid");//计划处理单据ID
        selector.add("scheduleeditnum");//排程单编辑版本号
        selector.add("nopayamt");// 未支付金额
        selector.add("draftnopayamt");// 未支付金额（票）
        selector.add("srcschedulenum");// 源单版本号（副本关联源单排程单）
        selector.add("prescheduleid");// 前一版本排程单id（重新排程后，副本ID对应新单据的ID）
        selector.add("sourcescheduleid");// 源排程单id
        selector.add("createtime");// 新增时间
        selector.add("modifytime");// 编辑时间
        selector.add("auditdate");// 排程时间
        selector.add("creator");//创建人
        selector.add("modifier");// 修改人 
        selector.add("auditor"); // 审核人
        selector.add("payeename");// 收款人
        selector.add("itempayee");// 收款人（显示）
        selector.add("billno");// 排程单号
        selector.add("payeebankname");// 收款人开户行
        selector.add("payeebanknum");// 收款人开户行号
        selector.add("paycurrency");// 付款币别
        selector.add("currency");// 支付币别
        selector.add("settletype");//结算方式
        selector.add("fundflowitem");// 现金流量项目
        selector.add("paymentchannel");// 付款通道
        selector.add("draftpaymethod");//付款方式
        selector.add("draftpaychannel");//付款通道
        selector.add("payeetype");//收款方类型
        selector.add("payeeacct");//收款方银行帐号
        selector.add("payeebank");//收款方帐号银行
        selector.add("sourcebilltype");// 源单类型
        selector.add("sourcebillnumber");// 源单单号
        selector.add("sourcebillid");// 源单ID
        selector.add("freezestatus");// 冻结状态
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Keeps the first bill seen for each company value, so the set size equals the number of
        // distinct companies: bills from A, A and B leave the first A bill and the B bill.
        Set<ExtendedDataEntity> dataEntitys = Arrays.stream(extendedDataEntities)
            .filter(Objects::nonNull)
            .filter(distinctByKey((o) -> o.getDataEntity().getString("company")))
            .collect(Collectors.toSet());

        // Only the representative bills in the set get the mixed-company error; in the A, A, B
        // example the second A bill gets no message.
        if (dataEntitys.size() > 1) {
            dataEntitys.stream().forEach(o -> addErrorMessage(o, ResManager.loadKDString("所选数据来自多个组织。每次只能针对同一组织的排程单发起重排。", "PayScheBillAfreshScheValidator_01", "tmc-psd-business", new Object[0])));
        }

        // 校验排程状态与冻结状态
        boolean result = true;
        // Sized to the input, since exactly one bill number is added per bill.
        List<String> billNos = new ArrayList<>(extendedDataEntities.length);
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String schedulStatus = data.getString("schedulstatus");
            billNos.add(data.getString("billno"));
            // Only the scheduled status passes; a bill that also fails the freeze check receives
            // both messages.
            if (!ScheStatusEnum.YETSCHEDULE.getValue().equals(schedulStatus)) {
                result = false;
                addErrorMessage(dataEntity, ResManager.loadKDString("不允许重新排程，只有已排程未付款的排程单允许发起重排。", "PayScheBillAfreshScheValidator_02", "tmc-psd-business", new Object[0]));
            }
            String freezeStatus = data.getString("freezestatus");
            // Any value other than unfrozen, including a missing one, counts as frozen.
            if (!FreezeStatusEnum.UnFrozen.getValue().equals(freezeStatus)) {
                result = false;
                addErrorMessage(dataEntity, ResManager.loadKDString("排程单已冻结，无法重新排程。只有未冻结的排程单可发起重排。",
                    "PayScheBillAfreshScheValidator_05", "tmc-psd-business", new Object[0]));
            }
        }
        // Logging happens even when errors were added above, so attempts that are rejected are
        // also recorded.
        PayScheduleLog.getInstance().logPaySchedule(billNos, ResManager.loadKDString("重新排程", "PayScheBillAfreshScheValidator_06", "tmc-psd-business", new Object[0]));
        // result reflects only the status and freeze checks, so the confirmation warning is still
        // added when only the mixed-company check failed.
        if (result) {
            Arrays.stream(extendedDataEntities)
                .filter(Objects::nonNull)
                .forEach(o -> addMessage(o,
                    ResManager.loadKDString("操作确认", "PayScheBillAfreshScheValidator_03", "tmc-psd-business", new Object[0]),
                    ResManager.loadKDString("重新排程后无法取消重排。", "PayScheBillAfreshScheValidator_04", "tmc-psd-business", new Object[0]),
                    ErrorLevel.Warning));
        }
    }

    /**
     * Returns a stateful filter whose map is created once per call, so its memory lasts for one
     * stream pipeline only. putIfAbsent returns null only the first time a key is seen, so later
     * elements with the same key are dropped. Keys must be non-null, because ConcurrentHashMap
     * rejects null keys.
     */
    private <T> Predicate<T> distinctByKey(Function<? super T, Object> key) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> map.putIfAbsent(key.apply(t), Boolean.TRUE) == null;
    }
}
