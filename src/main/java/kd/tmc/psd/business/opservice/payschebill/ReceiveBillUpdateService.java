/*
 * Collects, from the entries of the given bills, each receipt bill chosen for deduction and marks
 * it as used through a single PayScheHelper.lockReceiveBills call. Each request names the receipt
 * bill plus either its batch number or, when the entry has no batch, its schedule id as text.
 */
package kd.tmc.psd.business.opservice.payschebill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;

public class ReceiveBillUpdateService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ReceiveBillUpdateService.class);

    /**
     * 对分录中勾选了收款单抵扣的收款单进行锁定。
     *
     * @param dataEntities 待处理的单据
     * @throws KDException
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<JSONObject> jsonObjectList = new ArrayList<>(dataEntities.length);
        for (DynamicObject data :
                dataEntities) {
            DynamicObjectCollection entries = (DynamicObjectCollection) data.get("entryentity");
            for (DynamicObject entry : entries) {
                // Only entries flagged for receipt deduction that also reference a receipt bill
                // produce a request.
                Boolean isBillDibs = entry.getBoolean("e_isbilldibs");
                if (!isBillDibs) {
                    continue;
                }
                DynamicObject receiveBill = (DynamicObject) entry.get("e_dibsbalance");
                if (EmptyUtil.isEmpty(receiveBill)) {
                    continue;
                }
                Long schId = entry.getLong("e_id");
                String batchNum = entry.getString("e_batchnum");
                JSONObject object = new JSONObject();
                object.put("receiveBillId",receiveBill.get("id"));
                object.put("isUsed",true);
                // A batched entry is identified by its batch number alone, otherwise by its
                // schedule id, so e_id 100 with no batch gives usesourcebill "100".
                if (StringUtils.isNotEmpty(batchNum)) {
                    object.put("batchNum",batchNum);
                } else {
                    object.put("usesourcebill",String.valueOf(schId));
                }
                jsonObjectList.add(object);
            }
        }

        logger.info("ReceiveBillUpdateService:Lock the receiving information::{}",jsonObjectList.toString());
        // The helper is called once for all bills, including when the list is empty because no
        // entry has deduction checked.
        PayScheHelper.lockReceiveBills(jsonObjectList);
    }
}
