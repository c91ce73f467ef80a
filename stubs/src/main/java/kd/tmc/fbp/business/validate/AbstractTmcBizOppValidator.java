// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator: base of validators; addErrorMessage fails the row, a Warning message does not.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {
    private OperateOption option;
    private String entityKey;
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    /** A hint of the fields the validator reads; the runner loads whole bills anyway. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void addErrorMessage(ExtendedDataEntity row, String message) {
        addMessage(row, "", message, ErrorLevel.Error);
    }

    /** Warning = a confirmation for the user (no one to ask here): kept as a message, the row goes on. */
    public void addMessage(ExtendedDataEntity row, String title, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo("", level, row == null ? null : row.getBillPkId(), entityKey);
        info.setTitle(title);
        info.setMessage(message);
        validateResult.addErrorInfo(row, info);
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** Runner hook. */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Runner hook. */
    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }
}
