/*
 * Reads and writes an organisation's summary schedule rule and its entry rows. A rule is found by
 * company, enabled flag, effective time not after today and, when a period type other than 0 or
 * null is given, that period type; the first match is then loaded in full. Entry rows are keyed by
 * dimension type and condition value and are converted to SumScheInfo for reading. Insert and
 * update change rows on the loaded rule and then save the whole rule through the save operation.
 */
package kd.tmc.psd.business.service.paysche.sumsche;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSumData;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumScheInfo;

public class SumScheRepository {

	/**
	 * 判断某个组织是否配置了汇总排程规则
	 * @param orgId 组织id
	 * @param periodTypeId 付款周期类型，{@code null}对应无周期
	 * @return 如果配置了，返回{@code true}；否则返回{@code false}
	 */
	public boolean isSumSche(Long orgId, Long periodTypeId) {
		boolean exists = true;
		// Null or 0 means no period, so the period filter is dropped and any enabled, effective
		// rule of the company counts.
		if (periodTypeId == null || Long.compare(periodTypeId, 0L) == 0) {
			exists =  TmcDataServiceHelper.exists("psd_sumscherule", getSumScheRuleFilters(orgId));
		} else {
			exists =  TmcDataServiceHelper.exists("psd_sumscherule", getSumScheRuleFilters(orgId, periodTypeId));
		}
		return exists;
	}

	/**
	 * 获取汇总规则详情信息，汇总信息以信息的汇总维度类型为准。
	 * @param orgId 组织id
	 * @param periodTypeId 付款周期id
	 * @param dimType 维度类型
	 * @return 汇总详情对象，{@link SumScheInfo}对象列表
	 */
	public List<SumScheInfo> getSumScheInfoList(long orgId, long periodTypeId, String dimType) {
		DynamicObject rule = getSumScheRule(orgId, periodTypeId);
		return getSumScheInfoList(rule, dimType);
	}

	/**
	 * A null dimType falls back to the rule's own dimension; only rows of that dimension type are
	 * returned, in row order.
	 */
	public List<SumScheInfo> getSumScheInfoList(DynamicObject rule, String dimType) {
		String defaultDimType = rule.getString("dimension");
		if (dimType == null) {
			dimType = defaultDimType;
		}

		DynamicObjectCollection ruleEntry = rule.getDynamicObjectCollection("entry");
		String finalDimType = dimType;
		List<SumScheInfo> sumScheInfoList = ruleEntry.stream().filter(o -> {
			String entryDimType = o.getString("edimension");
			return finalDimType.equals(entryDimType);
		}).map(this::fromDynamicObject).collect(Collectors.toList());

		return sumScheInfoList;
	}

	/**
	 * 从数据库查询一条汇总金额调整信息
	 */
	public SumScheInfo getSumScheInfo(long orgId, long periodTypeId, String dimType, String dimVal) {
		DynamicObject rule = getSumScheRule(orgId, periodTypeId);
		DynamicObjectCollection ruleEntry = rule.getDynamicObjectCollection("entry");
		// Only the first row matching both dimension type and value is used; if none matches, an
		// exception is thrown.
		DynamicObject matchedEntry = ruleEntry.stream().filter(o -> {
			String entryDimType = o.getString("edimension");
			String entryDimVal = o.getString("condition_val");
			return entryDimType.equals(dimType) && entryDimVal.equals(dimVal);
		}).findFirst().orElseGet(() -> null);

		if (matchedEntry == null) {
			throw new KDBizException(ResManager.loadKDString("未查询到对应的汇总信息。",
				"SumScheRepository_2", "tmc-psd-business", new Object[0]));
		}

		SumScheInfo sumScheInfo = fromDynamicObject(matchedEntry);
		// 如果优先级规则不生效，就不要给优先级规则id对象了
		DynamicObject primeRule = matchedEntry.getDynamicObject("primerule");
		// A linked but disabled prime rule is reported as no prime rule, so callers do not apply
		// it.
		if (primeRule != null && EmptyUtil.isNoEmpty(primeRule) && !primeRule.getBoolean("enable")) {
			sumScheInfo.setPrimaryRuleId(null);
		}
		return sumScheInfo;
	}

	/**
	 * 向汇总排程规则添加一批汇总信息
	 * @return 回显数据
	 */
	public List<SumScheInfo> insertSumScheInfo(long orgId, long periodTypeId, String dimType, List<PayScheSumData> sumDataList) {
		DynamicObject rule = getSumScheRule(orgId, periodTypeId);
		DynamicObject preInsPrimeRule = getPreInsPrimeRule();
		DynamicObjectCollection ruleEntry = rule.getDynamicObjectCollection("entry");
		// Values already present for this dimension type are collected so that rows are added only
		// for new values; existing rows keep their settings.
		Set<String> oldDimValSet = ruleEntry.stream().filter(o -> dimType.equals(o.getString("edimension")))
				.map(o -> o.getString("condition_val")).collect(Collectors.toSet());
		List<PayScheSumData> newSumDataList = sumDataList.stream().filter(o -> !oldDimValSet.contains(o.getDimVal())).collect(Collectors.toList());
		DynamicObjectType entryType = ruleEntry.getDynamicObjectType();
		List<DynamicObject> newEntryList = newSumDataList.stream().map(o -> {
			DynamicObject entry = new DynamicObject(entryType);
			entry.set("itemname", o.getDimName());
			entry.set("edimension", dimType);
			entry.set("condition_val", o.getDimVal());
			// 设置默认分配比例为1
			entry.set("payratio", BigDecimal.ONE);
			// New rows get the preset prime rule, or none when no preset rule exists.
			entry.set("primerule", preInsPrimeRule);
			return entry;
		}).collect(Collectors.toList());

		ruleEntry.addAll(newEntryList);
		// The save covers the whole rule, including old rows; the returned list is then rebuilt
		// from the in-memory rule and narrowed to values that were not present before.
		TmcOperateServiceHelper.execOperate("save", "psd_sumscherule", new DynamicObject[]{rule}, OperateOption.create());
		List<SumScheInfo> sumScheInfoList = getSumScheInfoList(rule, dimType);
		List<SumScheInfo> newSumScheInfoList = sumScheInfoList.stream().filter(o -> o.getSumDimType().equals(dimType) && !oldDimValSet.contains(o.getSumDimVal())).collect(Collectors.toList());
		return newSumScheInfoList;
	}

	/**
	 *
	 * @param orgId 组织id
	 * @param periodTypeId 付款周期id
	 * @param dimType 维度类型
	 * @param sumScheInfo 需要保存的{@link SumScheInfo}对象
	 */
	public SumScheInfo updateSumScheInfo(long orgId, long periodTypeId, String dimType, SumScheInfo sumScheInfo) {
		DynamicObject rule = getSumScheRule(orgId, periodTypeId);
		DynamicObjectCollection ruleEntry = rule.getDynamicObjectCollection("entry");
		// Only the first row with the given dimension type and value is changed. If none matches,
		// nothing changes, but the rule is still saved and the input is returned as is.
		ruleEntry.stream().filter(o -> o.getString("edimension").equals(dimType)
						&& o.getString("condition_val").equals(sumScheInfo.getSumDimVal()))
						.findFirst().ifPresent(o -> {
			o.set("itemname", sumScheInfo.getName());
			o.set("payratio", sumScheInfo.getFundScale());
			o.set("draftratio", sumScheInfo.getBillScale());

			Long ruleId = sumScheInfo.getPrimaryRuleId();
			// 如果优先级规则id不为空也不是0，表明有优先级规则，尝试加载
			if (ruleId != null && ruleId != 0L) {
				DynamicObject primeRule = TmcDataServiceHelper.loadSingle(ruleId, "psd_prime_rule");
				o.set("primerule", primeRule);
			} else { // 否则置为null
				o.set("primerule", null);
			}
		});
		TmcOperateServiceHelper.execOperate("save", "psd_sumscherule", new DynamicObject[]{rule}, OperateOption.create());
		return sumScheInfo;
	}

	/**
	 * 利用汇总规则分录动态对象来构建{@link SumScheInfo}对象
	 * @param obj 需要解析的动态对象
	 */
	private SumScheInfo fromDynamicObject(DynamicObject obj) {
		SumScheInfo info = new SumScheInfo();
		info.setName(obj.getString("itemname"));
		info.setSumDimType(obj.getString("edimension"));
		info.setSumDimVal(obj.getString("condition_val"));
		info.setBillScale(obj.getBigDecimal("draftratio"));
		info.setFundScale(obj.getBigDecimal("payratio"));
		DynamicObject rule = obj.getDynamicObject("primerule");
		// Without a linked prime rule, the id stays unset.
		if (rule != null) {
			info.setPrimaryRuleId((Long) rule.getPkValue());
		}
		return info;
	}

	/**
	 * 获取当前组织的汇总排程规则
	 * @param periodTypeId 付款周期类型
	 * @return 汇总排程规则
	 */
	public DynamicObject getSumScheRule(long orgId, long periodTypeId) {
		// A period type of 0 drops the period filter, as in isSumSche.
		QFilter[] filters = Long.compare(periodTypeId, 0L) == 0 ? getSumScheRuleFilters(orgId) : getSumScheRuleFilters(orgId, periodTypeId);
		// Only ids are queried first; the first matching rule is then loaded in full by its
		// primary key.
		DynamicObject[] ruleArr = TmcDataServiceHelper.load("psd_sumscherule", "id", filters);
		if (ruleArr == null || ruleArr.length == 0) {
			throw new KDBizException(ResManager.loadKDString("当前组织未查询到汇总排程规则。",
				"SumScheRepository_1", "tmc-psd-business", new Object[0]));
		}
		DynamicObject rule = TmcDataServiceHelper.loadSingle(ruleArr[0].getPkValue(), "psd_sumscherule");
		return rule;
	}

	/**
	 * 获取查询汇总排程规则的过滤条件
	 * @param orgId 组织id
	 */
	private QFilter[] getSumScheRuleFilters(long orgId, long periodTypeId) {
		return new QFilter[] {
				new QFilter("company", "=", orgId),
				new QFilter("enable", "=", "1"),
				new QFilter("effecttime", "<=", DateUtils.getCurrentDate()),
				new QFilter("periodtype", "=", periodTypeId)
		};
	}

	private QFilter[] getSumScheRuleFilters(long orgId) {
		return new QFilter[] {
				new QFilter("company", "=", orgId),
				new QFilter("enable", "=", "1"),
				new QFilter("effecttime", "<=", DateUtils.getCurrentDate())
		};
	}

	/**
	 * 获取预置优先级规则
	 */
	private DynamicObject getPreInsPrimeRule() {
		QFilter preInsFilter = new QFilter("predata", "=", "1");
		// Only the id field is loaded; the first preset rule found is used, or null when none
		// exists.
		DynamicObject[] preInsDataArr = TmcDataServiceHelper.load("psd_prime_rule", "id", new QFilter[]{preInsFilter});
		if (preInsDataArr.length > 0) {
			return preInsDataArr[0];
		}
		return null;
	}



}
