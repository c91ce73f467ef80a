/*
 * Splits each given schedule bill into the part already committed and a new bill for the remainder
 * still to be scheduled. dealDiffSplitOfPaySche reloads the bills by id, clones each one, and
 * passes the original and the clone to createDiffSplitDataOfDy. That method works out the
 * committed amount (scheduled plus draft) and the remaining amount. It then turns the clone into a
 * fresh, unscheduled bill for the remainder and cuts the original down to the committed amount.
 * Both objects go back to the caller to save; nothing is written to the database here, and the
 * process-model entry point is not supported.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.rpc.bean.PaySchePayInfo;
import kd.tmc.psd.business.service.paysche.service.IDiffSplitService;
import kd.tmc.psd.common.enums.BillTypeEnum;
import kd.tmc.psd.common.enums.DraftPayTypeEnum;
import kd.tmc.psd.common.enums.PayChannelEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 差额拆分服务处理
 */
public class PayScheDiffSplitService implements IDiffSplitService {

	/**
	 * Used only at the end of each split, to record the primary keys of the original and the new
	 * bill.
	 */
	private static final Log logger = LogFactory.getLog(PayScheDiffSplitService.class);

	@Override
	public PayScheProcessResult<PayScheCalcModel> dealDiffSplitOfScheProcess(List<PayScheCalcModel> scheDataList,
			PayScheProcessResult<PayScheCalcModel> result) {
		// Any call to this overload fails at once; splitting works only through the DynamicObject
		// method below.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DynamicObject> dealDiffSplitOfPaySche(List<DynamicObject> toBeDiffSplitEntities) {
		// 新增或更新的动态对象
		List<DynamicObject> saveOrUpdateEntities = new ArrayList<>(toBeDiffSplitEntities.size() * 2);

		// A set, so an id passed twice is loaded and split only once; only the ids of the inputs
		// are used, and the passed objects themselves are never changed.
		Set<Long> ids = toBeDiffSplitEntities.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
		// The loop works on these freshly loaded objects, so unsaved changes on the passed
		// entities are not carried into the split.
		DynamicObject[] originDataEntities = BusinessDataServiceHelper.load(ids.toArray(new Long[0]),
				EntityMetadataCache.getDataEntityType("psd_schedulebill"));

		for (int i = 0; i < originDataEntities.length; i++) {
			DynamicObject dataEntity = originDataEntities[i];
			// The clone must be taken before createDiffSplitDataOfDy rewrites the original, so
			// that it starts from the original's untouched amounts and entries.
			DynamicObject diffSplitDataEntity = TmcDataServiceHelper.clone(dataEntity);
			// 创建单据进行拆分出一笔单据处理
			createDiffSplitDataOfDy(dataEntity, diffSplitDataEntity);

			// Each loaded bill adds two objects, the new split bill first and then the reduced
			// original, which is why the list was sized at twice the input.
			saveOrUpdateEntities.add(diffSplitDataEntity);
			saveOrUpdateEntities.add(dataEntity);
		}
		return saveOrUpdateEntities;
	}

	/**
	 * cloneData must be a copy of originData; the clone becomes a new bill for the unscheduled
	 * remainder, and originData is rewritten in place to keep only the committed amount.
	 */
	private void createDiffSplitDataOfDy(DynamicObject originData, DynamicObject cloneData) {
		// 待排程金额
		BigDecimal waitPayAmt = BigDecimal.ZERO;
		// 源单子表分录金额总额，排程和草稿
		BigDecimal totalOriginCurrencyAmt = BigDecimal.ZERO;

		// Read before any field is changed; the later branches on entries and on waitpayamt depend
		// on this original status.
		String scheStatus = originData.getString("schedulstatus");

		// 计算拆分后的待排程金额与源单保留金额
		if (ScheStatusEnum.PAYING.getValue().equals(scheStatus) || ScheStatusEnum.YETPAY.getValue().equals(scheStatus)) {
			// For a paying or paid bill whose waitpayamt still equals applyamt, the committed part
			// comes from the payment info. For example, applyamt 1000 with scheAmt 600 and draft
			// 100 gives a committed total of 700 and a remainder of 300.
			if (originData.getBigDecimal("waitpayamt").compareTo(originData.getBigDecimal("applyamt")) == 0) {
				PaySchePayInfo originPayInfo = PayScheHelper.beanFromDynamicObject(originData);
				totalOriginCurrencyAmt = originPayInfo.getScheAmt().add(originPayInfo.getDraftBillAmt());
				waitPayAmt = originData.getBigDecimal("applyamt").subtract(totalOriginCurrencyAmt);
			} else {
				// Otherwise waitpayamt is taken as the remainder and the rest as committed; with
				// applyamt 1000 and waitpayamt 300, the committed total is 700.
				waitPayAmt = originData.getBigDecimal("waitpayamt");
				totalOriginCurrencyAmt = originData.getBigDecimal("applyamt")
						.subtract(originData.getBigDecimal("waitpayamt"));
			}
		} else {
			// Every other status derives the split from scheduled plus draft amounts, as in the
			// first paying case.
			PaySchePayInfo originPayInfo = PayScheHelper.beanFromDynamicObject(originData);
			totalOriginCurrencyAmt = originPayInfo.getScheAmt().add(originPayInfo.getDraftBillAmt());
			waitPayAmt = originData.getBigDecimal("applyamt").subtract(totalOriginCurrencyAmt);
		}

		// A new id drawn from the schedule bill table, so the clone saves as a separate row
		// instead of overwriting the original.
		Long pkId = DB.genLongId(EntityMetadataCache.getDataEntityType("psd_schedulebill").getAlias());
		cloneData.set("id", pkId);
		cloneData.set("batchnum", null);
		cloneData.set("issplit", true);
		cloneData.set("expectpaydate", DateUtils.getCurrentDate());
		cloneData.set("expectdate", DateUtils.getCurrentDate());
		// applyamt and waitpayamt both hold the remainder, so the new bill starts fully
		// outstanding.
		cloneData.set("applyamt", waitPayAmt);// 应付金额
		cloneData.set("waitpayamt", waitPayAmt);
		// The balance moves to the new bill; the original's balance is zeroed further down.
		cloneData.set("balanceamt", originData.getBigDecimal("balanceamt"));
		cloneData.set("billno", null);
		// Links the new bill back to the bill it was split from.
		cloneData.set("splitid", originData.getLong("id"));
		// Status NOSCHEDULE makes the new bill match the processors' bill filter on unscheduled
		// bills.
		cloneData.set("schedulstatus", ScheStatusEnum.NOSCHEDULE.getValue());
		cloneData.set("amount", BigDecimal.ZERO);
		cloneData.set("draftamt", BigDecimal.ZERO);
		cloneData.set("paymentno", null);
		cloneData.set("paybillstatus", null);
		cloneData.set("nopayamt", BigDecimal.ZERO);
		cloneData.set("draftpayno", null);
		cloneData.set("draftpaystatus", null);
		cloneData.set("draftnopayamt", BigDecimal.ZERO);
		cloneData.set("iscasexitbill", "0");
		cloneData.set("backreason", null);
		cloneData.set("transferpost", originData.getString("transferpost"));
		cloneData.set("withdrawtotalamt", BigDecimal.ZERO);
		cloneData.set("withdrawamt", BigDecimal.ZERO);
		// 支票
		cloneData.set("checkdraftamt", BigDecimal.ZERO);
		cloneData.set("draftno", null);
		cloneData.set("limitbank", null);
		cloneData.set("checkamt", BigDecimal.ZERO);
		cloneData.set("acctbank", originData.get("acctbank"));
		cloneData.set("acctbanktype", originData.get("acctbanktype"));
		cloneData.set("checktotalamt", BigDecimal.ZERO);
		cloneData.set("scheduletotalamt", BigDecimal.ZERO);
		cloneData.set("settletype", originData.get("settletype"));
		// The payment and draft channels are forced to counter, and the draft method to draft pay,
		// instead of being copied from the original.
		cloneData.set("paymentchannel", PayChannelEnum.COUNTER.getValue());
		cloneData.set("draftpaymethod", DraftPayTypeEnum.DRAFTPAY.getValue());
		cloneData.set("draftsettletype", originData.get("draftsettletype"));
		cloneData.set("draftpaychannel", PayChannelEnum.COUNTER.getValue());
		cloneData.set("draftpaychannel", PayChannelEnum.COUNTER.getValue());
		cloneData.set("draftpayacct", originData.get("draftpayacct"));
		cloneData.set("schedealid", null);
		cloneData.set("payerrmsg", null);

		// 重置源单据本次排程申请金额,待排程金额
		originData.set("applyamt", totalOriginCurrencyAmt);
		originData.set("balanceamt", BigDecimal.ZERO);
		// A paying or paid original keeps nothing outstanding; any other original keeps its
		// committed total as still waiting to pay.
		if (ScheStatusEnum.PAYING.getValue().equals(scheStatus)
				|| ScheStatusEnum.YETPAY.getValue().equals(scheStatus))
			originData.set("waitpayamt", BigDecimal.ZERO);
		else
			originData.set("waitpayamt", totalOriginCurrencyAmt);

		// Only a bill in PAYING status loses its SCHEBILL-type entries; removeAll acts on the live
		// collection of the original.
		if (ScheStatusEnum.PAYING.getValue().equals(scheStatus)) {
			DynamicObjectCollection originPayBillEntry = originData.getDynamicObjectCollection("entrys");

			List<DynamicObject> paybillTypes = originPayBillEntry.stream().filter(Objects::nonNull)
					.filter(item -> BillTypeEnum.SCHEBILL.getValue().equals(item.getString("e_billtype")))
					.collect(Collectors.toList());
			originPayBillEntry.removeAll(paybillTypes);
		}

		// 处理分录剔除处理
		DynamicObjectCollection payBillEntry = cloneData.getDynamicObjectCollection("entrys");
		// Except for YETSCHEDULE bills, PAYBILL-type entries are dropped from the clone; in the
		// else branch the collection is set back unchanged.
		if (!ScheStatusEnum.YETSCHEDULE.getValue().equals(scheStatus)) {
			List<DynamicObject> paybillTypes = payBillEntry.stream().filter(Objects::nonNull)
					.filter(item -> BillTypeEnum.PAYBILL.getValue().equals(item.getString("e_billtype")))
					.collect(Collectors.toList());
			payBillEntry.removeAll(paybillTypes);
			cloneData.set("entrys", payBillEntry);
		} else {
			cloneData.set("entrys", payBillEntry);
		}

		// 剔除草稿分录数据
		DynamicObjectCollection draftinfoEntryCol = cloneData.getDynamicObjectCollection("draftinfoentry");
		// Only the clone's draft entries are cleared; the original keeps its own.
		draftinfoEntryCol.clear();
		logger.info("差额拆分的源单为：{}，\n差额拆分的源新单为：{}", originData.getPkValue(), cloneData.getPkValue());

	}

}
