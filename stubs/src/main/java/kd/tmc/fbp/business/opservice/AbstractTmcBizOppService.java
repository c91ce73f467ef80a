// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.business.opservice.AbstractTmcBizOppService: base of op services; the operation runner (OperationServiceHelper) calls the phases in order.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {
    /** The operation's option variables (OperateOption), set by the runner before any phase. */
    protected Map<String, String> operationVariable = new HashMap<>();
    private IOperationResult operationResult;

    /** A hint of the fields the service reads; the runner loads whole bills anyway. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcessRollback(DynamicObject[] dataEntities) throws KDException {
    }

    public void handlerException(DynamicObject[] dataEntities) throws KDException {
    }

    public void onReturnOperation(IOperationResult result) throws KDException {
    }

    public IOperationResult getOperationResult() {
        return operationResult;
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    /** Runner hook. */
    public void setOperationResult(IOperationResult operationResult) {
        this.operationResult = operationResult;
    }

    /** Runner hook. */
    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable == null ? new HashMap<>() : operationVariable;
    }
}
