/*
 * Enforces full-amount scheduling in two stages. First, when the operation option carries
 * serialized calculation models under key_payschemodel, a merged batch whose expected amount
 * differs from its scheduled plus draft amount aborts the whole operation with an exception. Then
 * each entry sourced from a cas_payapplybill is checked. Source bill numbers are gathered, and
 * their part-payment support is fetched in one call. An entry whose source does not allow part
 * payment gets an error when PayScheHelper reports it as partly scheduled.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleHelper;
import kd.tmc.psd.common.helper.PayScheHelper;

/**
 * 资金付款申请单不允许拆分
 * 资金付款申请单实付金额=排程金额。
 */
public class PayScheBillFullAmountValidator extends AbstractTmcBizOppValidator {
	private static Log logger = LogFactory.getLog(PayScheBillFullAmountValidator.class);

	@Override
	public List<String> getSelector() {
		// 设置需要获取的字段，校验器引入的依赖字段尽量少，以提升性能
		List<String> list = new ArrayList<>();
		// The list starts empty rather than from the superclass selector, so only these entry
		// fields are loaded.
		list.add("entryentity");
		list.add("entryentity.e_sourcebilltype");
		list.add("entryentity.e_sourcebillnumber");
		list.add("entryentity.e_balanceamt");
		list.add("entryentity.e_amount");
		list.add("entryentity.e_draftamt");
		return list;
	}
	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

		String cacheDateStr = this.getOption().getVariableValue("key_payschemodel", "");
		// With the default empty string there are no models, and the merged-batch check is
		// skipped.
		if(EmptyUtil.isNoEmpty(cacheDateStr)) {
			List<PayScheCalcModel> scheDataList = PayScheCalcModel.deserializeList(cacheDateStr);
			this.fullAmountValidate(scheDataList);
		}
		// A set, so each source bill number is queried once even when several entries share it.
		Set<String> sourceBillNos = new HashSet<>(16);
		for(ExtendedDataEntity data : dataEntities) {
			DynamicObject dynamic = data.getDataEntity();
			DynamicObjectCollection entryEntities =  dynamic.getDynamicObjectCollection("entryentity");
			for(DynamicObject dynamicObject : entryEntities) {
				String sourceBillType = dynamicObject.getString("e_sourcebilltype");
				if(!"cas_payapplybill".equals(sourceBillType)){
					continue;
				}
				String sourceBillNo = dynamicObject.getString("e_sourcebillnumber");
				sourceBillNos.add(sourceBillNo);
			}
		}
		Map<String,Boolean> isPartPaymentMap = new HashMap<>(16);
		if(sourceBillNos.size() > 0){
			 isPartPaymentMap = PayScheHelper.isPartPaymentBySourceBillNo(sourceBillNos);
		}

		// Nothing is checked when no entry comes from a payment apply bill or the helper returned
		// no entries.
		if(isPartPaymentMap.size() == 0){
			return;
		}
		for(ExtendedDataEntity data : dataEntities) {
			DynamicObject dynamic = data.getDataEntity();
			DynamicObjectCollection entryEntities =  dynamic.getDynamicObjectCollection("entryentity");
			for(DynamicObject dynamicObject : entryEntities) {
				String sourceBillType = dynamicObject.getString("e_sourcebilltype");
				if(!"cas_payapplybill".equals(sourceBillType)){
					continue;
				}
				String sourceBillNo = dynamicObject.getString("e_sourcebillnumber");
				// Source bills the helper did not report on are left unchecked.
				if(!isPartPaymentMap.containsKey(sourceBillNo)){
					continue;
				}
				boolean isSupportPartPayment = isPartPaymentMap.get(sourceBillNo);
				if(!isSupportPartPayment){
					BigDecimal balanceAmount = dynamicObject.getBigDecimal("e_balanceamt");
					BigDecimal amount = dynamicObject.getBigDecimal("e_amount");
					BigDecimal draftAmount=  dynamicObject.getBigDecimal("e_draftamt");
					Boolean isSchePartPayment =  PayScheHelper.isSchePartPayment(balanceAmount,draftAmount,amount);
					if(isSchePartPayment){
						// Added per offending entry, so a bill with several such entries receives
						// the message several times.
						addErrorMessage(data, ResManager.loadKDString("资金付款申请单不允许拆分，不可同时排款排票，也不可部分排款或部分排票。",
								"PayScheBillFullAmountValidator_1", "tmc-psd-business", new Object[0]));
					}
				}
			}
		}
	}

	private void fullAmountValidate(List<PayScheCalcModel> scheDataList) {
		// Only non-null models that are archive merges and not bill dibs are checked, while the
		// batch totals below come from the full list.
		List<PayScheCalcModel> mergeDataList = scheDataList.parallelStream().filter(o -> Objects.nonNull(o)
				&& o.isArchiveMerger() && !o.isBillDibs()).collect(Collectors.toList());
		Map<String,BigDecimal> batchScheAmount = PayScheduleHelper.getBatchApplyAmount(scheDataList);//同批次排程单实付金额
		if(EmptyUtil.isNoEmpty(mergeDataList)){
			Map<Long, Integer> scaleMap = TmcAmountHelper.getScaleMap(mergeDataList.stream().map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet()));
			Set<String> batchnumSet = new HashSet<>();
			mergeDataList.forEach(data -> {
				String batchNum = data.getBatchnum();
				BigDecimal dealApplyAmt =  batchScheAmount.get(batchNum);
				// The default expected amount is applyAmt times exchange rate, rounded half up to
				// the currency's scale; for example, 100.005 × 1 at scale 2 gives 100.01. A total
				// found in the batch map replaces it.
				BigDecimal applyAmt =  data.getApplyAmt().multiply(data.getExchangerate()).setScale(scaleMap.get(data.getCurrencyId()), BigDecimal.ROUND_HALF_UP);
				if(dealApplyAmt != null){
					applyAmt = dealApplyAmt;
				}
				// Compared with compareTo, so 100.0 and 100.00 match; for example, a batch total
				// of 100.00 against 60 scheduled plus 30 in drafts gives 90.00, and the batch
				// number is recorded.
				BigDecimal totalAmt  = data.getScheAmt().add(data.getDraftBillAmt()).setScale(scaleMap.get(data.getCurrencyId()), BigDecimal.ROUND_HALF_UP);
				if(applyAmt.compareTo(totalAmt) != 0 ){
					batchnumSet.add(data.getBatchnum());
				}
			});

			if(EmptyUtil.isNoEmpty(batchnumSet)){
				String numStr = batchnumSet.stream().collect(Collectors.joining(","));
				logger.info("--- PayScheBillFullAmountValidator,fullAmountValidate: error numStr={}", numStr);
				String errormsg = String.format(ResManager.loadKDString("操作失败。合并批次号[%s]未全额排程，请修改后再保存。",
						"PayScheBillFullAmountValidator_2", "tmc-psd-business", new Object[0]), numStr);
				// Thrown before the per-entry checks run, so the whole operation fails rather than
				// single bills.
				throw new KDBizException(errormsg);
			}
		}
	}
}
