/*
 * Checks that every active, unfrozen payment schedule entry still matches the payment bill it
 * points to, and reports any mismatch. execute first asks DataCheckUtil.isStop whether the
 * checking window has closed. It then runs consistencyCheck, which queries the schedule rows,
 * loads all referenced payment bills in one batch and compares each row against its bill. Each
 * failing row adds one message, and any failure makes execute log the joined messages and pass
 * them to DataCheckUtil.saveResult as a failed result under task number
 * psd_consistency_data_check; a passing run saves nothing.
 */
package kd.tmc.psd.business.service.paysche.check.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.psd.business.service.paysche.check.IPsdDataCheckTask;
import kd.tmc.psd.business.service.paysche.check.utils.DataCheckUtil;

public class PsdPayConsistencyCheckTask implements IPsdDataCheckTask {

    private static final Log logger = LogFactory.getLog(PsdPayConsistencyCheckTask.class);

    @Override
    public boolean execute() {

        //已到达数据检测停止时间则不再检测
        if (DataCheckUtil.isStop()) {
            // Past the stop hour the task returns false without checking anything, the same value
            // a failed check returns.
            return false;
        }
        //付款排程一致性检测
        Tuple<Boolean, List<String>> checkResult = consistencyCheck();
        if(!checkResult.item1){
            // Messages are joined with CRLF, so each failing entry gets its own line in the log,
            // the saved record and any notice.
            String errMsg = checkResult.item2.stream().filter(Objects::nonNull)
                    .collect(Collectors.joining("\r\n"));
            logger.error(errMsg);
            // The saved text is the localized title, a colon, CRLF, then the messages; saveResult
            // cuts the stored copy at 255 characters but keeps the full text in checkresult_tag.
            DataCheckUtil.saveResult("psd_consistency_data_check", "psd", false,
                    String.format("%s:\r\n%s", ResManager.loadKDString("付款排程一致性检测。", "PsdPayConsistencyCheckTask_1",
                            "tmc-psd-business", new Object[0]),errMsg),PsdPayConsistencyCheckTask.class.getCanonicalName());
            return false;
        }else{
            return true;
        }
    }

    /**
     * 付款排程与付款单一致性检测
     *
     * @return
     */
    private Tuple<Boolean, List<String>> consistencyCheck() {

        //查询排程状态为未排程、排程中、已排程、付款中且未冻结的付款排程单
        Set<String> status = new HashSet<>(4);
        status.add("noschedule");
        status.add("scheduling");
        status.add("yetschedule");
        status.add("paying");
        // Only bills in these four schedule statuses with freezestatus "0" are examined.
        QFilter filter = new QFilter("schedulstatus", "in", status);
        filter.and(new QFilter("freezestatus", "=", "0"));
        //查询字段
        DynamicObjectCollection schedulebills = QueryServiceHelper.query("psd_schedulebill",
                "billno,entrys,entrys.e_payid,entrys.e_payentryid,entrys.e_billtype", new QFilter[]{filter});
        //关联的付款单标识
        Set<Long> ids = schedulebills.stream().filter(Objects::nonNull)
                .map(o -> o.getLong("entrys.e_payid")).collect(Collectors.toSet());

        // One batch load for all referenced bills; nulls are dropped below, and any id without a
        // loaded bill is then treated as missing.
        DynamicObject[] paybills = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
        //付款排程分录与付款单关联信息
        Map<Long, DynamicObject> relationPayBillMap = Arrays.stream(paybills)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(o ->Long.valueOf(o.getPkValue().toString()), Function.identity()));

        List<String> errMsgs = new ArrayList<>(10);
        //一致性标识
        boolean consistencyCheck = true;
        for (DynamicObject payscheEntry : schedulebills) {
            Long payBillId = payscheEntry.getLong("entrys.e_payid");
            Long payBillEntryId = payscheEntry.getLong("entrys.e_payentryid");
            String payType = payscheEntry.getString("entrys.e_billtype");
            //判断关联的付款单是否存在
            if (!relationPayBillMap.containsKey(payBillId)) {
                consistencyCheck = false;
                //校验失败，付款排程分录关联的付款单不存在
                String error = String.format(ResManager.loadKDString("一致性校验失败，付款排程单【%1$s】的付款单信息分录中【%2$s】所对应的付款单不存在，请检查。",
                        "PsdPayConsistencyCheckTask_2", "tmc-psd-business", new Object[0]), payscheEntry.getString("billno"), payBillId);
                errMsgs.add(error);
                continue;
            }

            //付款单
            DynamicObject paybill = relationPayBillMap.get(payBillId);
            String error  = null;
            //待排程付款单校验
            boolean iswaitsche = paybill.getBoolean("iswaitsche");
            // The entry type and the bill's iswaitsche flag must agree: "schebill" needs true and
            // "paybill" needs false; any other type passes this step.
            if ("schebill".equals(payType) && !iswaitsche) {
                consistencyCheck = false;
                error = String.format(ResManager.loadKDString("一致性校验失败，付款排程单【%1$s】付款信息分录对应的付款单【%2$s】为非待排程付款单，而分录中数据为待排程付款单类型，请检查。",
                        "PsdPayConsistencyCheckTask_3", "tmc-psd-business", new Object[0]), payscheEntry.getString("billno"), paybill.getString("billno"));
            } else if ("paybill".equals(payType) && iswaitsche) {
                error = String.format(ResManager.loadKDString("一致性校验失败，付款排程单【%1$s】付款信息分录对应的付款单【%2$s】为待排程付款单，而分录中数据为付款业务付款单类型，请检查。",
                        "PsdPayConsistencyCheckTask_4", "tmc-psd-business", new Object[0]), payscheEntry.getString("billno"), paybill.getString("billno"));
                consistencyCheck = false;
            }

            // The detail-entry check runs only when the type check passed, so each row produces at
            // most one message.
            if (error == null) {
                //付款单明细分录
                DynamicObjectCollection payDetailEntry = paybill.getDynamicObjectCollection("entry");
                // Collects the primary keys of the bill's "entry" rows; e_payentryid must be among
                // them, so entries 11 and 12 with e_payentryid 13 fails.
                Set<Long> scheIds = payDetailEntry.stream().map(o -> o.getLong("id"))
                        .collect(Collectors.toSet());
                //分录标识是否存在在付款单中
                if (!scheIds.contains(payBillEntryId)) {
                    error = String.format(ResManager.loadKDString("一致性校验失败，付款排程单【%1$s】付款信息分录对应的付款单【%2$s】中的付款明细分录不存在主键为【%3$s】的分录项，请检查。",
                            "PsdPayConsistencyCheckTask_5", "tmc-psd-business", new Object[0]),
                            payscheEntry.getString("billno"), paybill.getString("billno"), payBillEntryId);
                    consistencyCheck = false;
                }
            }
            if (error != null){
                errMsgs.add(error);
            }
        }
        return Tuple.create(consistencyCheck,errMsgs);
    }
}
