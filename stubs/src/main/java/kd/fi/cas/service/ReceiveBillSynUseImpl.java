// Stand-in for the cash module's (fi/cas) service "receiveBillSynUse": records on a receive bill (cas_recbill and its
// F7 copy cas_recbill_f7) which payment schedule (usesourcebill) or schedule batch (usebatchnum) uses it (isused).
package kd.fi.cas.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each JSON row: receiveBillId, isUsed, and the user: batchNum (a schedule batch) or usesourcebill (a schedule id).
 * Lock: a receive bill used by another user refuses the whole call. Release: a bill used by another user refuses the
 * whole call; a bill not in use is left as it is.
 */
public class ReceiveBillSynUseImpl {

    static final String[] ENTITIES = {"cas_recbill", "cas_recbill_f7"};

    public void lockReceiveBill(String json) {
        apply(json, true);
    }

    public void releaseReceiveBill(String json) {
        apply(json, false);
    }

    private void apply(String json, boolean lock) {
        List<DynamicObject> changed = new ArrayList<>();
        for (Object o : JSON.parseArray(json)) {
            JSONObject row = (JSONObject) o;
            Object id = row.getLong("receiveBillId");
            String batch = row.getString("batchNum") == null ? "" : row.getString("batchNum");
            String source = batch.isEmpty() && row.get("usesourcebill") != null ? row.getString("usesourcebill") : "";
            List<DynamicObject> copies = load(id);
            if (copies.isEmpty()) {
                throw new KDBizException("receive bill " + id + " not found");
            }
            for (DynamicObject bill : copies) {
                boolean used = bill.getBoolean("isused");
                boolean sameUser = batch.equals(bill.getString("usebatchnum")) && source.equals(bill.getString("usesourcebill"));
                if (used && !sameUser) {
                    throw new KDBizException("receive bill " + bill.getString("billno") + " is used by another payment schedule");
                }
                if (!lock && !used) {
                    continue;
                }
                bill.set("isused", lock);
                bill.set("usebatchnum", lock ? batch : "");
                bill.set("usesourcebill", lock ? source : "");
                changed.add(bill);
            }
        }
        if (!changed.isEmpty()) {
            for (String entity : ENTITIES) {
                List<DynamicObject> same = new ArrayList<>();
                for (DynamicObject bill : changed) {
                    if (entity.equals(bill.getDataEntityType().getName())) {
                        same.add(bill);
                    }
                }
                if (!same.isEmpty()) {
                    SaveServiceHelper.save(same.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    private static List<DynamicObject> load(Object id) {
        List<DynamicObject> copies = new ArrayList<>();
        for (String entity : ENTITIES) {
            if (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", id)})) {
                copies.add(BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType(entity)));
            }
        }
        return copies;
    }
}
