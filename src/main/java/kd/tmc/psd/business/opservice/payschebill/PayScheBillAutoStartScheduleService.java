package kd.tmc.psd.business.opservice.payschebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.service.PayScheServiceFactory;
import kd.tmc.psd.business.service.period.PeriodHelper;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;
import kd.tmc.psd.common.helper.PsdParameterHelper;

/**
 *   后台操作-排程单自动发起排程服务类
 */
public class PayScheBillAutoStartScheduleService extends AbstractTmcBizOppService {
	private static Log logger = LogFactory.getLog(PayScheBillAutoStartScheduleService.class);

	

	@Override
	public List<String> getSelector() {
		// Fields the process step reads from each bill; the filter and both scheduling paths rely
		// on company, currency and schedulstatus being loaded here.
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
		selector.add("schedulstatus");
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
		selector.add("company");
		return selector;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// 未排程，并且单据状态为审核，并且公司不为空，币种不为空
		List<DynamicObject> needAutoScheBills = Arrays.stream(dataEntities)
				.filter(v -> ScheStatusEnum.NOSCHEDULE.getValue().equals(v.getString("schedulstatus"))
						&& BillStatusEnum.AUDIT.getValue().equals(v.getString("billstatus"))
						&& EmptyUtil.isNoEmpty(v.getDynamicObject("company"))
						&& EmptyUtil.isNoEmpty(v.getDynamicObject("currency")))
				.collect(Collectors.toList());
		List<OperateErrorInfo> errors = new ArrayList<>(10);
		// With no eligible bill, the method returns without touching the operation result.
		if (CollectionUtils.isEmpty(needAutoScheBills)) {
			logger.info("未查询到有需要自动发起排程的排程单");
			return;
		}
		// 根据组织Id分组
		Map<Long, List<DynamicObject>> orgIdDObjMap = needAutoScheBills.stream()
				.collect(Collectors.groupingBy(v ->v.getDynamicObject("company").getLong("id")));
		logger.info(String.format("操作的数据：%s", LoggerPrintHelper.printObjectLoggerByJSON(orgIdDObjMap)));

		// 分组循环
		for (Map.Entry<Long, List<DynamicObject>> orgIdDObj : orgIdDObjMap.entrySet()) {
			// Scheduling runs per company, so a failed parameter or period lookup affects only
			// that company's bills.
			Long orgId = orgIdDObj.getKey();
			List<DynamicObject> scheDObjList = orgIdDObj.getValue();
			// These ids drive date-based scheduling and also key the error entries if this company
			// fails.
			List<Long> opIdList = scheDObjList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
			try {
				// 获取排程服务
				IPayScheService payScheService = PayScheServiceFactory.getPayScheService();
				// 是否及时排程
				boolean isOnTimeSche = PsdParameterHelper.getAppBoolParameter(orgId, "ontimesche");
				PayScheProcessResult<Long> createResult;
				if (isOnTimeSche) {
					// 计算币种
					Set<Long> currencyIds = scheDObjList.stream()
							.map(o -> o.getDynamicObject("currency").getLong("id")).collect(Collectors.toSet());
					// 获取会计期间
					DynamicObject currPeriod = PeriodHelper.getCurrPeriod(orgId);

					long periodId = currPeriod.getLong("id");
					// One processor covers every distinct currency among this company's bills; the
					// bill ids are not passed on this path.
					createResult = payScheService.createNewProcessor(orgId, periodId, new ArrayList<>(currencyIds));
				} else {
					// 根据开始日期和结束日期进行排程
					createResult = payScheService.createNewProcessorByStartEndDate(opIdList);
				}
				// Failures reported by the service become an exception, so they reach the same
				// per-bill error handling as thrown ones. Messages are joined with commas.
				if (!createResult.isSuccess()) {
					List<String> errMsgList = createResult.getErrMsgList();
					String errMsgstr = String.join(",", errMsgList);
					throw new KDBizException(errMsgstr);
				}
				// This marks success only so far; any later failed company sets the whole
				// operation to failed.
				getOperationResult().setSuccess(true);
			} catch (Exception e) {
				logger.error(e);
				// 失败的提示前台
				for (Long opId : opIdList) {
					OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
					operateErrorInfo.setPkValue(opId);
					operateErrorInfo.setLevel(ErrorLevel.Error);
					operateErrorInfo.setMessage(e.getMessage());
					errors.add(operateErrorInfo);
				}
			}
		}

		// 对于失败的记录，进行错误返回操作
		if (!CollectionUtils.isEmpty(errors)) {
			// Errors from all failed companies are set at once; companies that succeeded are not
			// rolled back here.
			getOperationResult().setAllErrorInfo(errors);
			getOperationResult().setSuccess(false);
		}
	}

}
