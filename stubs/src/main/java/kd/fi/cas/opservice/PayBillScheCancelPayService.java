// Stand-in for the cash module's (fi/cas) service of the cas_paybill operation "schecanclepay" that the payment
// schedule's cancel-pay runs: the pay bill goes back to waiting for scheduling (variable isrollback=true undoes that).
package kd.fi.cas.opservice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * Cancel: a pay bill already paid (billstatus D) refuses the operation; the others become waiting pay bills again
 * (iswaitsche) as the schedule's entries turn back to "schebill". Rollback (isrollback=true): they are pay bills in
 * payment again (iswaitsche false), as the schedule's entries turn back to "paybill".
 */
public class PayBillScheCancelPayService extends AbstractTmcBizOppService {

    static final String PAYED = "D";

    @Override
    public void process(DynamicObject[] bills) throws KDException {
        Map<String, String> variables = getOperationVariable();
        boolean rollback = variables != null && "true".equalsIgnoreCase(variables.get("isrollback"));
        for (DynamicObject bill : bills) {
            if (!rollback && PAYED.equals(bill.getString("billstatus"))) {
                throw new KDBizException("pay bill " + bill.getString("billno") + " is already paid");
            }
            bill.set("iswaitsche", !rollback);
        }
        SaveServiceHelper.save(bills);
    }
}
