/*
 * Validates change-date bills on save. It first loads, in one batch, the stored copies of bills
 * that already have an id, to tell new bills from saved ones. It also loads in one batch every
 * schedule bill referenced by any entry. Every bill gets the same-day check. Only bills not yet in
 * the database are also checked for the status and the merged flag of their referenced schedule
 * bills.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 改期单保存校验：<br />
 *   1.重写getSelector，指定需要获取的字段
 *   2.校验1：所有行“变更后排程付款日期”不能等于“变更前排程付款日”<br />
 *   校验2：所有行单据状态为未排程或已排程
 */
public class PaySchBillChangeDateSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Builds a fresh list instead of extending the parent's, so only the entry and its
        // schedule bill id and dates are selected; the capacity of 2 is only an initial size.
        List<String> selector = new ArrayList<>(2);
        selector.add("entryentity");
        selector.add("entryentity.schbillid");
        selector.add("entryentity.olddate");
        selector.add("entryentity.newdate");
        return selector;
    }

    @Override
    public ValidateResult getValidateResult() {
        // Only delegates to the parent.
        return super.getValidateResult();
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // An id of Long 0 marks a bill that has never been saved; such bills are excluded from the
        // database load and are treated as new later.
        List<Object> idList = Arrays.stream(extendedDataEntities)
            .filter(i -> !Long.valueOf(0).equals(i.getDataEntity().getPkValue()))
            .map(i -> i.getDataEntity().getPkValue()).collect(Collectors.toList());

        // Stays null when no bill has an id, and the later null check then treats every bill as
        // new.
        Map<Object, DynamicObject> dbDataMap = null;
        if (idList.size() > 0) {
            DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(),
                MetadataServiceHelper.getDataEntityType("psd_changedatebill"));
            // Keyed by primary key so each incoming bill can look up its stored copy by its own
            // id.
            dbDataMap =
                Arrays.stream(dbDataArr).collect(Collectors.toMap(i -> i.getPkValue(), Function.identity()));
        }

        // Collects the schedule bill ids of all entries across all bills, so the schedule bills
        // are loaded with one call instead of one call per bill.
        List<Long> schBillIdList = Arrays.stream(extendedDataEntities).map(e -> e.getDataEntity().getDynamicObjectCollection("entryentity"))
            .flatMap(Collection::stream).map(e -> Long.valueOf(e.get("schbillid").toString())).collect(Collectors.toList());

        DynamicObject[] schBillDataArr =
            TmcDataServiceHelper.load(schBillIdList.toArray(), MetadataServiceHelper.getDataEntityType("psd_schedulebill"));

        // Each bill is checked against the shared loaded data, and errors are added per bill
        // rather than per entry row.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            // 1.校验1
            Optional<DynamicObject> first = dataEntity.getDynamicObjectCollection("entryentity").stream()
                .filter(i -> DateUtils.isSameDay(i.getDate("olddate"), i.getDate("newdate"))).findFirst();
            // One message per bill, however many rows keep the same day; the dates are compared by
            // calendar day, not by exact time.
            if (first.isPresent()) {
                addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("变更后排程付款日期不得等于变更前排程付款日期。",
                        "PaySchBillChangeDateSaveValidator_0", "tmc-psd-business", new Object[0]));
            }

            // 2.校验2
            if (dbDataMap == null || dbDataMap.get(dataEntity.getPkValue()) == null) {
                // 仅对尚未保存过的改期单验证排程单状态

                List<Long> currSchBillIdList = dataEntity.getDynamicObjectCollection("entryentity").stream()
                    .map(e -> e.getLong("schbillid")).collect(Collectors.toList());

                // 发起改期的排程单 全部为 未排程 或 已排程 才校验通过
                if (Arrays.stream(schBillDataArr).filter(e -> currSchBillIdList.contains(e.getPkValue()))
                    .filter(e -> !ScheStatusEnum.NOSCHEDULE.getValue().equals(e.get("schedulstatus"))
                        && !ScheStatusEnum.YETSCHEDULE.getValue().equals(e.get("schedulstatus")))
                    .findFirst().isPresent()) {
                    // Raised once for the bill if any referenced schedule bill has a status other
                    // than unscheduled or scheduled.
                    addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("只有未排程或已排程的排程单才能发起改期。", "PayScheBillErrorCode_6",
                            "tmc-psd-common", new Object[0]));
                }

                // 发起改期的排程单 没有一张是已合并的 才校验通过(合并排程标识:batchnum)
                if (Arrays.stream(schBillDataArr).filter(e -> currSchBillIdList.contains(e.getPkValue())
                        && StringUtils.isNotEmpty(e.getString("batchnum"))).findFirst()
                    .isPresent()) {
                    // A merged schedule bill is recognized by a non-empty batchnum; this message
                    // can appear together with the status message.
                    addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("排程单已合并，无法发起改期。", "PayScheBillErrorCode_7", "tmc-psd-common",
                            new Object[0]));
                }
            }
        }
    }
}
