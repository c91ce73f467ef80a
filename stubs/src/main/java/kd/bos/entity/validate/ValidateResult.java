// Stand-in for the Kingdee Cosmic platform's kd.bos.entity.validate.ValidateResult: the messages one validator produced, and which rows failed.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final Set<ExtendedDataEntity> failedRows = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Records a message for a row; an Error-level message marks the row failed. */
    public void addErrorInfo(ExtendedDataEntity row, OperateErrorInfo info) {
        allErrorInfo.add(info);
        if (row != null && info.getLevel() != ErrorLevel.Warning) {
            failedRows.add(row);
        }
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public boolean isFailed(ExtendedDataEntity row) {
        return failedRows.contains(row);
    }

    public boolean isSuccess() {
        return failedRows.isEmpty();
    }
}
