/*
 * Checks pay schedule bills before deletion by applying four independent rules to each bill. The
 * schedule status must be not scheduled, the bill must have no change-of-date record, it must not
 * come from a move to another period, and it must not come from an entrusted payment. A bill that
 * breaks several rules gets one error per rule. The selector lists many header and entry fields
 * beyond those the rules read.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * @description: 删除操作校验器
 */
public class PayScheDelValidator extends AbstractTmcBizOppValidator {

   @Override
   public List<String> getSelector() {
       // Field names are appended to the list the parent returns. Listing entrys together with its
       // e_ fields brings the entry rows into the loaded bill.
       List<String> selector = super.getSelector();
       selector.add("schedulstatus");
       selector.add("scheduleeditnum");
       selector.add("expectdate");
       selector.add("currency");
       selector.add("fundflowitem");
       selector.add("amount");
       selector.add("settletype");
       selector.add("acctbank");
       selector.add("paymentchannel");
       selector.add("draftamt");
       selector.add("draftpaymethod");
       selector.add("draftsettletype");
       selector.add("draftno");
       selector.add("applyamt");
       selector.add("balanceamt");
       selector.add("payid");
       selector.add("payentryid");
       selector.add("sourcebillid");
       selector.add("sourcebilltype");
       selector.add("sourcebillentryid");
       selector.add("acctbanktype");
       selector.add("scheduletotalamt");
       selector.add("paymentno");
       selector.add("draftpaystatus");
       selector.add("paybillstatus");
       selector.add("nopayamt");
       selector.add("batchnum");
       selector.add("entrys");
       selector.add("e_payid");
       selector.add("e_payentryid");
       selector.add("e_billtype");
       selector.add("paycurrency");
       selector.add("draftpaychannel");
       selector.add("exchangerate");
       selector.add("exratetable");
       selector.add("draftno");
       selector.add("waitpayamt");
       selector.add("transferpost");
       selector.add("issplit");
       selector.add("isexistchangedate");
       selector.add("splitno");
       selector.add("prescheduleid");
       selector.add("paymenttype");
       selector.add("sourcebilltype");
       selector.add("entrustpayid");

       return selector;
   }
    
	public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject payScheBill = dataEntity.getDataEntity();
			String schedulStatus = payScheBill.getString("schedulstatus");
			// Only the not scheduled status passes; any other status, or none, adds an error, and
			// the later rules still run.
			if (!ScheStatusEnum.NOSCHEDULE.getValue().equals(schedulStatus)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("只有未排程的数据才允许删除操作。", "PayScheDelValidator_0", "tmc-psd-business", new Object[0]));
			}
			// The isexistchangedate flag marks a bill that has a change-of-date record, and such a
			// bill cannot be deleted.
			boolean isChangeDate = payScheBill.getBoolean("isexistchangedate");
			if (isChangeDate) {
				addErrorMessage(dataEntity, ResManager.loadKDString("该付款排程单存在改期记录，不允许删除。", "PayScheDelValidator_1", "tmc-psd-business", new Object[0]));
			}
			// A non-empty prescheduleid marks a bill created by moving another bill to a later
			// period.
			if (EmptyUtil.isNoEmpty(payScheBill.getLong("prescheduleid"))) {
				addErrorMessage(dataEntity, ResManager.loadKDString("该付款排程单为转期生成的单据，不允许删除。", "PayScheDelValidator_2", "tmc-psd-business", new Object[0]));
			}
			// A non-empty entrustpayid marks a bill created from an entrusted payment; the message
			// fills {0} with the bill number.
			if (EmptyUtil.isNoEmpty(payScheBill.getLong("entrustpayid"))) {
				addErrorMessage(dataEntity, ResManager.loadKDString("付款排程单“{0}”由委托付款生成，不允许拆分或取消合并或删除。", "PayScheDelValidator_4", "tmc-psd-business", payScheBill.getString("billno")));
			}
		}
	}
}
