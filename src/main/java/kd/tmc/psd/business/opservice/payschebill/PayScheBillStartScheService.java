/*
 * Creates a schedule processor for all selected schedule bills in one call to the pay-schedule
 * service. The company's ontimesche parameter chooses between the plain variant and the
 * start/end-date variant. A failed result becomes a business exception.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.service.PayScheServiceFactory;
import kd.tmc.psd.common.helper.PsdParameterHelper;

/**
 * 付款排程单-发起排程（startsche）：为所选排程单创建排程处理单（校验器已保证同一组织、同一期间、未排程、未冻结）。
 */
public class PayScheBillStartScheService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // company must be loaded because the parameter lookup below reads it from the first bill.
        selector.add("company");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        if (dataEntities.length == 0) {
            return;
        }
        List<Long> scheBillIds = Arrays.stream(dataEntities).map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
        IPayScheService payScheService = PayScheServiceFactory.getPayScheService();
        // Only the first bill's company is read, so all bills are treated as belonging to one
        // organisation.
        boolean isOnTimeSche = PsdParameterHelper.getAppBoolParameter(dataEntities[0].getDynamicObject("company").getLong("id"), "ontimesche");
        PayScheProcessResult<Long> createResult = isOnTimeSche ? payScheService.createNewProcessor(scheBillIds)
                : payScheService.createNewProcessorByStartEndDate(scheBillIds);
        // Error messages are joined with commas, so ["A","B"] becomes "A,B".
        if (!createResult.isSuccess()) {
            throw new KDBizException(String.join(",", createResult.getErrMsgList()));
        }
    }
}
