/*
 * Blocks cancelling a carry-over to the next period for payment schedule bills in two cases: the
 * schedule bill produced by that carry-over has left the unscheduled state, or the bill is locked
 * by a schedule deal bill. Statuses of the next bills are fetched in one batch through
 * AutoScheHelper before the per-bill loop. Each failing check adds its own error, so one bill can
 * collect both messages.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.autosche.AutoScheHelper;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 撤销转下期校验器
 */
public class PayScheBillCancelTransNextValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// 设置需要获取的字段，校验器引入的依赖字段尽量少，以提升性能
		List<String> selector = super.getSelector();
		selector.add("nextscheduleid");
        selector.add("schedealid");// 排程处理单id
		return selector;
	}

	/**
	 * 撤销转下期时：
     ①若存在转下期生成的付款排程单不是未排程，则不能撤销转下期。
	 * ②若存在付款排程单被排程处理单锁定则不能撤销转下期
	 */
	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<DynamicObject> payScheBills = Stream.of(dataEntity).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Looked up below by each bill's nextscheduleid; a bill whose id has no entry gets null
        // and passes the status check.
        Map<Long, String> scheStatusMap = AutoScheHelper.getNextBillStatusMap(payScheBills);

		for (ExtendedDataEntity data : dataEntity) {
            DynamicObject payScheBill = data.getDataEntity();
            String sonBillStatus = scheStatusMap.get(payScheBill.getLong("nextscheduleid"));
            if(sonBillStatus != null && !ScheStatusEnum.NOSCHEDULE.getValue().equals(sonBillStatus)){
				addErrorMessage(data, ResManager.loadKDString("转下期生成的付款排程单状态为未排程时，才允许撤销转下期。",
						"PayScheBillCancelTransNextValidator_0", "tmc-psd-business", new Object[0]));
			}
			// Independent of the status check: a bill with a schedule deal id can only be
			// cancelled from that deal bill.
			if(EmptyUtil.isNoEmpty(payScheBill.getLong("schedealid"))) {
				addErrorMessage(data, ResManager.loadKDString("已被排程处理单锁定，只能到排程处理单中执行撤销转下期。",
					"PayScheBillCancelTransNextValidator_1", "tmc-psd-business", new Object[0]));
			}
		}
	}
}
