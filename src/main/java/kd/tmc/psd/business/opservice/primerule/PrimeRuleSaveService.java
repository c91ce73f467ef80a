/*
 * Before save, sets faceallorg on each prime rule. It is true when u_entry is empty or none of its
 * rows has an organization in u_org, and false as soon as any row has one.
 */
package kd.tmc.psd.business.opservice.primerule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 优先规则：保存操作服务
 * 分录中未指定任何组织时，规则面向全部组织
 *
 */
public class PrimeRuleSaveService extends AbstractTmcBizOppService {
	@Override
	public List<String> getSelector() {
		List<String> selectors = super.getSelector();
		selectors.add("u_entry");
		selectors.add("faceallorg");
		selectors.add("u_org");
		return selectors;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject primeRuleDO : dataEntities) {
			DynamicObjectCollection entryUDOC = primeRuleDO.getDynamicObjectCollection("u_entry");
			if (entryUDOC.size() == 0) {

				primeRuleDO.set("faceallorg", Boolean.TRUE);
			} else {

				// Counts rows with a non-empty u_org. For example, three rows where only one names
				// an organization give 1, so faceallorg becomes false.
				long count = entryUDOC.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("u_org"))).count();
				if (count == 0) {
					primeRuleDO.set("faceallorg", Boolean.TRUE);
				} else {

					primeRuleDO.set("faceallorg", Boolean.FALSE);
				}
			}
		}
	}
}
