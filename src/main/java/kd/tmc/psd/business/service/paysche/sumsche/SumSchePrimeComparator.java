/*
 * Orders pending schedule entries by a chain of priority rules. Construction first batch-loads the
 * project group, supplier group and payment-type record for the entries in the given list, and
 * stores them in a per-dimension lookup map. Comparison then reads each rule's dimension value
 * from an entry, either directly or through that map. It ranks the value by its position in the
 * rule's ordered value list, or by date. The first rule that tells two entries apart decides their
 * order, so the lookup map must be built from the same list that is sorted.
 */
package kd.tmc.psd.business.service.paysche.sumsche;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.sumsche.data.PrimeRuleVal;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumSchePrimeRule;
import kd.tmc.psd.common.enums.AsstActTypeEnum;
import kd.tmc.psd.common.enums.PsdEffectEleEnum;

/**
 * An entry whose value is null, or is not in a rule's list, ranks after all listed values for that
 * rule; ties fall through to the next rule.
 */
public class SumSchePrimeComparator implements Comparator<WaitScheData> {

	/**
	 * 优先级规则列表
	 */
	private List<SumSchePrimeRule> ruleList;
	/**
	 * key：维度类型；value：Map&lt;数据标识，优先级维度维度值&gt;；
	 */
	private Map<String, Map<Long, Object>> primeDataValMap;

	/**
	 * The lookup map is filled here, so the comparator only knows reference data for entries in
	 * dataList; for any other entry, the lookup-based dimensions resolve to null.
	 */
	public SumSchePrimeComparator(List<SumSchePrimeRule> ruleList, List<WaitScheData> dataList) {
		this.ruleList = ruleList;
		buildPrimeValDataMap(dataList);
	}



	/**
	 * Rules are applied in list order: when the first rule ties and the second does not, the
	 * second decides, and 0 is returned only when every rule ties.
	 */
	@Override
	public int compare(WaitScheData o1, WaitScheData o2) {
		for (SumSchePrimeRule rule : ruleList) {
			PayScheCalcModel data1 = o1.getPayScheData();
			PayScheCalcModel data2 = o2.getPayScheData();
			int result = compare(rule, data1, data2);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	/**
	 * Ranks data1 against data2 under one rule. getPrimeVal runs before the category check, so an
	 * unsupported dimension type throws even where the date branch would otherwise return 0.
	 */
	private int compare(SumSchePrimeRule rule, PayScheCalcModel data1, PayScheCalcModel data2) {

		String dimType = rule.getDimType();
		int dimCate = SumSchePrimeRule.getDimCate(dimType);
		Object dimVal1 = getPrimeVal(data1, rule.getDimType());
		Object dimVal2 = getPrimeVal(data2, rule.getDimType());
		Integer prime1 = null;
		Integer prime2 = null;
		// 普通规则
		if (dimCate == SumSchePrimeRule.DIM_CATE_CONST) {
			List<PrimeRuleVal> sortedValList = rule.getSortedValList();
			// The loop stops as soon as either value is found, which is enough because the other
			// value then sits at a later index or is unlisted. Example: for list [A, B, C] with
			// values B and X, i=1 sets prime1=1 and stops, prime2 becomes MAX_VALUE, the result is
			// negative, and the first entry goes first.
			for (int i = 0; i < sortedValList.size() && prime1 == null && prime2 == null;i++) {
				PrimeRuleVal val = sortedValList.get(i);
				if (val.getValue().equals(dimVal1)) {
					prime1 = i;
				}
				if (val.getValue().equals(dimVal2)) {
					prime2 = i;
				}
			}

		} else if (dimCate == SumSchePrimeRule.DIM_CATE_GRP || dimCate == SumSchePrimeRule.DIM_CATE_BTP) {
			// Same ranking, but each position holds a group of values, so every value in a group
			// shares one rank; membership is tested against strings, which is what getPrimeVal
			// returns for these dimensions.
			List<List<PrimeRuleVal>> sortedValList = rule.getSortedValList();
			for (int i = 0; i < sortedValList.size() && prime1 == null && prime2 == null;i++) {
				List<PrimeRuleVal> val = sortedValList.get(i);
				Set<String> valSet = val.stream().map(PrimeRuleVal::getValue).collect(Collectors.toSet());
				if (valSet.contains(dimVal1)) {
					prime1 = i;
				}
				if (valSet.contains(dimVal2)) {
					prime2 = i;
				}
			}
		} else {
			// 按时间升序，时间较早的优先，且不存在倒序。
			if (PsdEffectEleEnum.APPLYDATE.getValue().equals(dimType)
					|| PsdEffectEleEnum.EXPECTPAYDATE.getValue().equals(dimType)) {
				// Only the two date dimensions are compared, always ascending; any other dimension
				// in this category ties and passes to the next rule.
				Date date1 = (Date) dimVal1;
				Date date2 = (Date) dimVal2;
				return date1.compareTo(date2);
			}
			return 0;
		}

		// A null or unlisted value gets the largest rank, placing it after every listed value; two
		// unlisted values compare equal.
		if (prime1 == null) {
			prime1 = Integer.MAX_VALUE;
		}

		if (prime2 == null) {
			prime2 = Integer.MAX_VALUE;
		}
		return prime1.compareTo(prime2);

	}

	/**
	 * 构建待排序的汇总排程数据的各种优先级维度值
	 * @param dataList 待排序的汇总排程数据
	 */
	private void buildPrimeValDataMap(List<WaitScheData> dataList) {
		// All three lookup maps are stored even when empty, so getPrimeVal can read them without a
		// null check on the map.
		this.primeDataValMap = new HashMap<>();
		Map<Long, Object> projectId2ProjectTypeMap = new HashMap<>();
		Map<Long, Object> supplierId2SupTypeMap = new HashMap<>();
		Map<Long, Object> paymentTypeId2PaymentTypeMap = new HashMap<>(16);
		List<PayScheCalcModel> scheDataList = dataList.stream().map(WaitScheData::getPayScheData).collect(Collectors.toList());

		Set<Long> projectIdSet = new HashSet<>();
		Set<Long> supplierIdSet = new HashSet<>();
		Set<Long> paymentTypeIdSet = new HashSet<>(16);
		// Only non-null, non-zero ids are collected, and the sets drop duplicates so each record
		// is loaded once. Supplier ids come from the receiver id only when the receiver type is
		// supplier.
		for (PayScheCalcModel scheData : scheDataList) {

			if (AsstActTypeEnum.SUPPLIER.getValue().equals(scheData.getRecType())) {
				Long recId = scheData.getRecId();
				if (recId != null && !recId.equals(0L)) {
					supplierIdSet.add(recId);
				}
			}

			// 加上主数据项目
			Long projectId = scheData.getProjectId();
			if (projectId != null && !projectId.equals(0L)) {
				projectIdSet.add(projectId);
			}
			// 加上主数据付款类型
			Long paymentTypeId = scheData.getPaymenttypeId();
			if (paymentTypeId != null && !paymentTypeId.equals(0L)) {
				paymentTypeIdSet.add(paymentTypeId);
			}
		}

		if (projectIdSet.size() > 0) {
			// The batch load is skipped when no id was collected. Each project maps to its group's
			// primary key, or to 0L when it has no group, which getPrimeVal treats as no value.
			DynamicObject[] projectArr = TmcDataServiceHelper.load(projectIdSet.toArray(), EntityMetadataCache.getDataEntityType("bd_project"));
			// key是项目id，value是项目类型
			projectId2ProjectTypeMap = Arrays.stream(projectArr).collect(Collectors.toMap(obj -> (Long) obj.getPkValue(),
					obj -> {
						DynamicObject projectType = obj.getDynamicObject("group");
						return projectType != null ? projectType.getPkValue() : 0L;
					}
			));
		}

		if (supplierIdSet.size() > 0) {
			DynamicObject[] supplierArr = TmcDataServiceHelper.load(supplierIdSet.toArray(), EntityMetadataCache.getDataEntityType("bd_supplier"));
			// key是供应商id，value是供应商类型
			supplierId2SupTypeMap = Arrays.stream(supplierArr).collect(Collectors.toMap(obj -> (Long) obj.getPkValue(),
					obj -> {
						DynamicObject suppierType = obj.getDynamicObject("group");
						return suppierType != null ? suppierType.getPkValue() : 0L;
					}
			));
		}

		if (paymentTypeIdSet.size() > 0) {
			// Payment types map to the whole loaded record rather than to a group, since the rule
			// value is the payment type's own id.
			DynamicObject[] paymentTypeArr = TmcDataServiceHelper.load(paymentTypeIdSet.toArray(), EntityMetadataCache.getDataEntityType("cas_paymentbilltype"));
			// key是付款类型id，value是付款类型
			paymentTypeId2PaymentTypeMap = Arrays.stream(paymentTypeArr).collect(Collectors.toMap(obj -> (Long) obj.getPkValue(),
					Function.identity()
			));
		}

		primeDataValMap.put(PsdEffectEleEnum.PROJECTSORT.getValue(), projectId2ProjectTypeMap);
		primeDataValMap.put(PsdEffectEleEnum.SUPPLIERSORT.getValue(), supplierId2SupTypeMap);
		primeDataValMap.put(PsdEffectEleEnum.PAYBILLTYPE.getValue(), paymentTypeId2PaymentTypeMap);
	}

	/**
	 * Returns the raw value an entry has for one priority dimension: a Date for the two date
	 * dimensions, otherwise an id string, or null when the entry has no usable value.
	 */
	public Object getPrimeVal(PayScheCalcModel data, String primeDimType){
		if (PsdEffectEleEnum.APPLYDATE.getValue().equals(primeDimType)) {
			return data.getApplyDate();
		}

		if (PsdEffectEleEnum.EXPECTPAYDATE.getValue().equals(primeDimType)) {
			return data.getExpectDate();
		}

		if (PsdEffectEleEnum.PROJECTSORT.getValue().equals(primeDimType)) {
			Map<Long, Object> map = primeDataValMap.get(PsdEffectEleEnum.PROJECTSORT.getValue());
			Long projectId = data.getProjectId();
			if (projectId != null && !projectId.equals(0L)) {
				Long typeId = (Long) map.get(data.getProjectId());
				if (typeId != null && !typeId.equals(0L)) {
					return typeId.toString();
				}
			}
			return null;
		}

		// Project group uses the project id itself, not its group, so its rule values are project
		// ids; a null id gives null.
		if (PsdEffectEleEnum.PROJECTGROUP.getValue().equals(primeDimType)) {
			return data.getProjectId() != null ? data.getProjectId().toString() : null;
		}

		if (PsdEffectEleEnum.SUPPLIERGROUP.getValue().equals(primeDimType)) {
			// Supplier dimensions apply only when the receiver type is supplier; any other
			// receiver gets null and so ranks last.
			if (AsstActTypeEnum.SUPPLIER.getValue().equals(data.getRecType())) {
				return data.getRecId() != null ? data.getRecId().toString() : null;
			} else {
				return null;
			}
		}

		if (PsdEffectEleEnum.SUPPLIERSORT.getValue().equals(primeDimType)) {
			if (AsstActTypeEnum.SUPPLIER.getValue().equals(data.getRecType())) {
				Long supplierId = data.getRecId();
				Map<Long, Object> map = primeDataValMap.get(PsdEffectEleEnum.SUPPLIERSORT.getValue());
				if (supplierId != null && !supplierId.equals(0L)) {
					Long typeId = (Long) map.get(supplierId);
					if (typeId != null && !typeId.equals(0L)) {
						return typeId.toString();
					}
				}
				return null;
			} else {
				return null;
			}
		}

		if (PsdEffectEleEnum.PAYBILLTYPE.getValue().equals(primeDimType)) {
			Long paymentTypeId = data.getPaymenttypeId();
			Map<Long, Object> map = primeDataValMap.get(PsdEffectEleEnum.PAYBILLTYPE.getValue());
			if (paymentTypeId != null && !paymentTypeId.equals(0L)) {
				// When a record was loaded, reading its id gives the same id used as the key; an
				// id with no loaded record gives null.
				DynamicObject object = (DynamicObject) map.get(paymentTypeId);
				if (object != null && EmptyUtil.isNoEmpty(object)) {
					Long objectId = object.getLong("id");
					return objectId.toString();
				}
			}
			return null;
		} else {
			// Any dimension type not handled above reaches this throw.
			throw new KDBizException(ResManager.loadKDString("维度类型不支持。",
					"SumSchePrimeRule_1", "tmc-psd-business", new Object[0]));
		}
	}
}
