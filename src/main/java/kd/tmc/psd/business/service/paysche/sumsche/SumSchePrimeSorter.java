/*
 * Builds priority rules from a prime-rule record's entry rows, one rule per row in row order, and
 * sorts pending entries with them. After sorting, it writes each entry's 1-based position back as
 * its priority.
 */
package kd.tmc.psd.business.service.paysche.sumsche;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumSchePrimeRule;

/**
 * 汇总排程优先级规则排序器
 */
public class SumSchePrimeSorter {

	/**
	 * 优先级规则列表
	 */
	private List<SumSchePrimeRule> ruleList;


	public SumSchePrimeSorter(DynamicObject primeRule) {
		DynamicObjectCollection entry = primeRule.getDynamicObjectCollection("e_entry");
		this.ruleList = entry.stream().map(o -> {
			String dimType = o.getString("e_effectelement");
			String dimVal = o.getString("e_settingsave_TAG");
			return SumSchePrimeRule.createRuleFromJson(dimType, dimVal);
		}).collect(Collectors.toList());
	}

	public void sort(List<WaitScheData> autoScheDataList) {
		// The comparator is built from the same list, so its lookups cover every entry. Numbering
		// follows the sorted order, with the first entry getting 1.
		autoScheDataList.sort(new SumSchePrimeComparator(this.ruleList, autoScheDataList));
		for (int i = 0; i < autoScheDataList.size(); i++) {
			autoScheDataList.get(i).getPayScheData().setPrimary(i + 1);
		}
	}
}
