/*
 * Checks pay schedule bills before the withdraw operation. It gathers the ids and batch numbers of
 * the selection and looks up other schedule bills that share those batch numbers. Each bill must
 * have the paying schedule status. Every payment bill referenced by the bill's entries is loaded,
 * and withdrawal is rejected when that payment bill's priority is deferred. All selected bill
 * numbers are then logged under the withdraw action.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleLog;
import kd.tmc.psd.common.enums.PriorityEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * @description: 付款排程单撤回操作校验器
 */
public class PayScheCancelPayValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selectors = new ArrayList<>(1);
        selectors.add("billno");
        return selectors;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        List<DynamicObject> payScheBills = Arrays.stream(dataEntity).map(v -> v.getDataEntity()).collect(Collectors.toList());

        // Starts as the primary keys of the selected bills; the ids of other bills in the same
        // batches are appended to it below.
        List<Object> opBillIds = payScheBills.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        List<String> batchNums = new ArrayList<>(dataEntity.length);
        List<String> billNos = new ArrayList<>(dataEntity.length);
        for (DynamicObject payScheBill : payScheBills) {
            String batchNum = payScheBill.getString("batchnum");
            // Bills with no batch number add nothing here, so only batched bills take part in the
            // batch lookup.
            if (EmptyUtil.isNotEmpty(batchNum)) {
                batchNums.add(batchNum);
            }
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
        // Finds bills that share a batch number with the selection but are not selected
        // themselves. For example, selecting one bill of batch B finds the other bills of B.
        DynamicObject[] combineBills = TmcDataServiceHelper.load("psd_schedulebill","id",new QFilter[]{new QFilter("batchnum", "in", batchNums),new QFilter("id","not in",opBillIds)});
        Stream.of(combineBills).forEach(p -> opBillIds.add(p.getPkValue()));
        if (opBillIds.size() > 0) {
            combineBills = TmcDataServiceHelper.load(opBillIds.toArray(), targetMainType);
        }
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject payScheBill = data.getDataEntity();
            String scheStatus = payScheBill.getString("schedulstatus");
            billNos.add(payScheBill.getString("billno"));
            // Any status other than paying adds an error. The entry check below still runs, so one
            // bill can collect several messages.
            if (!scheStatus.equals(ScheStatusEnum.PAYING.getValue())) {
                addErrorMessage(data, ResManager.loadKDString("付款中单据才允许撤回", "PayScheCancelPayValidator_0", "tmc-psd-business", new Object[0]));
            }
            DynamicObjectCollection entrys = payScheBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entrys) {
                String type = entry.getString("e_billtype");
                // Only entries whose type is paybill refer to a payment bill; entries of other
                // types are skipped.
                if ("paybill".equals(type)) {
                    String payId = entry.getString("e_payid");
                    // Loads that payment bill by id, reading only id, number and priority. This
                    // happens once per entry, so a bill with many payment entries makes as many
                    // lookups.
                    DynamicObject payBillObj = BusinessDataServiceHelper.loadSingle(payId, "cas_paybill", "id,number,priority");
                    // The message is added once for each entry whose payment bill is deferred.
                    if (PriorityEnum.DEFER.getValue().equals(payBillObj.getString("priority"))) {
                        addErrorMessage(data, ResManager.loadKDString("暂缓付款单据不允许撤回。", "PayScheCancelPayValidator_1", "tmc-psd-business", new Object[0]));
                    }
                }
            }
        }
        // Logs every bill in the selection once the checks are done, including bills that received
        // errors.
        PayScheduleLog.getInstance().logPaySchedule(billNos, ResManager.loadKDString("撤回", "PayScheCancelPayValidator_2", "tmc-psd-business", new Object[0]));
    }
}
