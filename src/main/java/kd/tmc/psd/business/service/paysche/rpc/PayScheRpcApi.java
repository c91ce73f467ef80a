/*
 * Declares the remote calls for payment scheduling: five of them pass a request string, and the
 * other four pass ids and lists directly. backPayBill takes as separate arguments the same first
 * four values that PayBillBackRequest carries.
 */
package kd.tmc.psd.business.service.paysche.rpc;

import java.util.List;
import java.util.Set;

public interface PayScheRpcApi {

    String cancelPay(String requestJson);

    String synPaySche(String requestJson);

    String pay(String requestJson);

    boolean isSchePayBill(Long payBillId);

    void chargeBack(String requestJson);

    String backPayBill(Long backPayBillId, String payBillType, List<Long> draftIds, List<Long> schDataIdList);

    void backPayBillRollBack(Long backPayBillId);

    Set<Long> getSchePayBills(Set<Long> payBillIds);

    String backPayBillRollBackSchedule(String requestJson);
}
