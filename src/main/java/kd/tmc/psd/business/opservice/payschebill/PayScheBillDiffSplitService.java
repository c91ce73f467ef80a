/*
 * Runs difference splitting on payment schedule bills. PayScheDiffSplitService works out which
 * bills need saving, and those bills are saved through the psd_schedulebill save operation with
 * schedule-bill checks turned off.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.psd.business.service.paysche.service.impl.PayScheDiffSplitService;

/**
 * 付款排程单 差额处理操作
 */
public class PayScheBillDiffSplitService extends AbstractTmcBizOppService {
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // Arrays.asList gives a fixed-size view, so the bills are copied into a resizable
        // ArrayList before being handed to the split service.
        List<DynamicObject> toBeDiffSplitEntities = new ArrayList<>(Arrays.asList(dynamicObjects));
        // 差额拆分处理，返回需要保存的排程单
        List<DynamicObject> needSaveOrUpdateDataEntities = new PayScheDiffSplitService().dealDiffSplitOfPaySche(toBeDiffSplitEntities);
        // 保存时关闭排程单校验
        OperateOption option = OperateOption.create();
        // Passed as the string "false" in the save option, so the save operation runs without
        // schedule-bill checks.
        option.setVariableValue("isEnablePayScheCheck", "false");
        OperationServiceHelper.executeOperate("save",
                "psd_schedulebill",
                needSaveOrUpdateDataEntities.toArray(new DynamicObject[0]),
                option);
     }
}
