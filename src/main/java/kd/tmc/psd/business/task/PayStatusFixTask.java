/*
 * Background job that reruns the "fixstatus" operation on payment schedule bills whose pay
 * instruction ended in an unknown error or a push failure. The retry limit comes from the
 * retry_cnt parameter and defaults to 5. getFilters builds a query for audited, paying bills whose
 * fixcnt is below that limit. All matching ids go to the operation in one call, which is skipped
 * when nothing matches.
 */
package kd.tmc.psd.business.task;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.psd.common.enums.PayScheRespEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

public class PayStatusFixTask extends AbstractTask {

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {

        Object retryCntParam = params.get("retry_cnt");
        int retryCnt = 5;

        // A missing or unparsable value leaves the limit at 5, and zero or a negative value is
        // reset to 5: "3" gives 3, "abc" gives 5, "-1" gives 5.
        if (retryCntParam != null) {
            try {
                retryCnt = Integer.parseInt(retryCntParam.toString());
            } catch (Exception ignored) {
            }

            if (retryCnt <= 0) {
                retryCnt = 5;
            }
        }

        DynamicObjectCollection idResult = QueryServiceHelper.query("psd_schedulebill", "id", getFilters(retryCnt));
        Set<Long> payScheIdSet = idResult.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());

        // The operation runs only when at least one bill matched the filters.
        if (payScheIdSet.size() > 0) {
            TmcOperateServiceHelper.execOperate("fixstatus", "psd_schedulebill", payScheIdSet.toArray(), OperateOption.create());
        }
    }

    private QFilter[] getFilters(int retryCnt) {
        // 审核通过的
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // 执行中的
        QFilter scheStatusFilter = new QFilter("schedulstatus", "=", ScheStatusEnum.PAYING.getValue());
        // 指令状态为未知错误或推送失败的
        QFilter waitStatusFilter = new QFilter("payrespstatus", "in", Arrays.asList(PayScheRespEnum.UNKNOWN_ERR.getValue(), PayScheRespEnum.PUSH_ERR.getValue()));

        // Strictly below the limit: with limit 5, bills with fixcnt 0 to 4 are picked, and a bill
        // whose fixcnt has reached 5 is no longer selected.
        QFilter retryCntFilter = new QFilter("fixcnt", "<", retryCnt);

        return new QFilter[]{statusFilter, scheStatusFilter, waitStatusFilter, retryCntFilter};
    }

}
