/*
 * Background job that runs the "diffsplit" operation on payment schedule bills that still have a
 * balance to split. It selects bills that have a nonzero balance amount, a status of scheduled,
 * paying or paid, no next schedule and an unfrozen state. It collects their ids, queries those ids
 * again, and hands them to TmcOperateServiceHelper in one batch, logging the count and the start
 * and end of the run.
 */
package kd.tmc.psd.business.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.psd.common.enums.FreezeStatusEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * @Desc: 差额拆分后台定时任务
 */
public class DiffSplitTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DiffSplitTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // 获取有差额且为最新版本的付款排程单，去执行差额拆分

        logger.info("----- 开始执行差额拆分的自动任务 -----");

        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("balanceamt", "!=", BigDecimal.ZERO));
        filters.add(new QFilter("schedulstatus", "in", new String[]{ScheStatusEnum.YETSCHEDULE.getValue(), ScheStatusEnum.PAYING.getValue(),
                ScheStatusEnum.YETPAY.getValue()}));
        // A next schedule id of 0 restricts the run to the latest version of each bill, as the
        // existing comment asks.
        filters.add(new QFilter("nextscheduleid", "=", 0));
        filters.add(new QFilter("freezestatus", "=", FreezeStatusEnum.UnFrozen.getValue()));

        DynamicObjectCollection scheBillArr = QueryServiceHelper.query("psd_schedulebill",
                "id", filters.toArray(new QFilter[0]));
        logger.info("当前查询到的付款排程单的数量为: {}", scheBillArr.size());
        // Null rows are skipped, and the set drops duplicate ids before the second query.
        Set<Long> ids = scheBillArr.stream().filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toSet());

        logger.info("开始进行本次自动差额拆分任务处理。");
        DynamicObjectCollection scheBills = QueryServiceHelper.query("psd_schedulebill",
                "id", new QFilter[]{new QFilter("id", "in", ids)});

        // All ids from the second query go to a single diffsplit call with default operation
        // options, not one call per bill.
        TmcOperateServiceHelper.execOperate("diffsplit", "psd_schedulebill", scheBills.stream().map(o -> o.get("id")).toArray(), OperateOption.create());

        logger.info("本次自动差额拆分任务处理任务结束。");

        logger.info("----- 执行差额拆分的自动任务结束 -----");

    }


}
