/*
 * Renumbers the seq field of each summary rule's entry rows by their position in the collection,
 * starting at 0.
 */
package kd.tmc.psd.business.opservice.sumscherule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 汇总规则保存服务执行类
 *
 */
public class SumScheRuleSaveService extends AbstractTmcBizOppService {
	@Override
	public List<String> getSelector() {
		List<String> selectors = super.getSelector();
		selectors.add("entry");
		selectors.add("seq");
		return selectors;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject data : dataEntities) {
			DynamicObjectCollection entry = data.getDynamicObjectCollection("entry");
			// index starts at 0, so three rows get seq 0, 1 and 2, overwriting whatever seq they
			// held before.
			int index = 0;
			for (DynamicObject entryEntity : entry) {
				entryEntity.set("seq", index);
				index++;
			}
		}
	}
}
