// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.helper.TmcOperateServiceHelper: runs an operation like OperationServiceHelper and turns a result's errors into one message.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {
    /** The error messages of the result joined by newlines. */
    public static String decodeErrorMsg(OperationResult result) {
        if (result == null) {
            return "";
        }
        List<String> msgs = new ArrayList<>();
        for (OperateErrorInfo info : result.getErrors()) {
            String title = info.getTitle();
            msgs.add(title == null || title.isEmpty() ? info.getMessage() : title + ": " + info.getMessage());
        }
        return String.join("\n", msgs);
    }

    public static OperationResult execOperate(String opKey, String entityKey, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entityKey, dataEntities, option);
    }

    public static OperationResult execOperate(String opKey, String entityKey, Object[] pkIds, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entityKey, pkIds, option);
    }
}
