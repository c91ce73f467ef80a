/*
 * Checks, when a schedule bill is saved as draft, that no newly attached draft has a transfer
 * amount above that draft's available amount. The stored versions of all incoming bills are loaded
 * in one query. Then each bill that has no batch number, or is flagged as master data, has its
 * current draft set compared with the stored one. Only drafts missing from the stored set are
 * looked up in cdm_payandrecdraft_f7, and each entry whose transfer amount is above the available
 * amount adds a line to one error for that bill.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保存暂存时，触发对应票据转让金额的校验
 */
public class PayScheSaveDraftValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        //1.将排程单id进行查询，对比传来的金额 与 对比 与可用金额，如果传来的金额大于票据可用金额，添加错误提示
        Set<Object> payscheIds = Arrays.stream(extendedDataEntities)
                .map((o) -> o.getDataEntity().getPkValue()).collect(Collectors.toSet());
        // One load covers all bills instead of one load per bill; a bill not yet stored has no
        // entry here, so its stored draft set comes back empty and every draft on it counts as
        // new.
        DynamicObject[] payScheBillFromDB = TmcDataServiceHelper.load(payscheIds.toArray(),
                EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        // Keyed by primary key; if a key repeats, the merge function keeps the first object.
        HashMap<Object, DynamicObject> payScheBillFromDBMap = Arrays.stream(payScheBillFromDB)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (o1, o2) -> o1
                        , HashMap::new));
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject scheBill = extendedDataEntity.getDataEntity();
            //排程单位暂存时，校验是否是归档或合并票。
            String batchNum = scheBill.getString("batchnum");
            boolean isMasterData = scheBill.getBoolean("ismasterdata");
            // Bills that have a batch number and are not master data skip the whole check.
            if ((batchNum == null || !EmptyUtil.isNoEmpty(batchNum)) || isMasterData) {
                DynamicObject scheBillFromDB = payScheBillFromDBMap.get(scheBill.getPkValue());
                Set<Object> lockedDraftnoFromDB = getDraftIds(scheBillFromDB);
                Set<Object> currNeedLockDraftno = getDraftIds(scheBill);

                Set<Object> newDraftIds = new HashSet<>();
                newDraftIds.addAll(currNeedLockDraftno);
                // Current set minus stored set: stored {A, B} and current {B, C} leave {C}, so
                // only C is checked, and removing drafts never triggers the check.
                newDraftIds.removeAll(lockedDraftnoFromDB);
                if (!CollectionUtils.isEmpty(newDraftIds)) {
                    //即排程单新增了票据，触发校验
                    List<String> errMsgs = new ArrayList<>(newDraftIds.size());

                    //取实体，查询对应可用金额
                    DynamicObject[] draftDBInfoArr = TmcDataServiceHelper.load("cdm_payandrecdraft_f7", "id,draftbillno,availableamount"
                            , new QFilter[]{new QFilter("id", "in", newDraftIds)});
                    // Grouping by primary key gives a list per id, and the loop below uses its
                    // first element.
                    Map<Object, List<DynamicObject>> draftInfosFormDB = Arrays.stream(draftDBInfoArr).collect(Collectors.groupingBy((o) -> o.getPkValue()));

                    DynamicObjectCollection draftEntrys = scheBill.getDynamicObjectCollection("draftinfoentry");
                    for (DynamicObject draftEntry : draftEntrys) {
                        BigDecimal currTransferAmt = draftEntry.getBigDecimal("de_transferamt");
                        // The draft field may hold the referenced object or just its id, so both
                        // forms are reduced to an id before lookup.
                        Object draftId = draftEntry.get("de_draftinfo");
                        if (draftId instanceof DynamicObject) {
                            draftId = ((DynamicObject) draftId).getPkValue();
                        }

                        // Only new drafts were loaded, so entries for drafts already stored, or
                        // not found, are skipped here.
                        if (draftInfosFormDB.get(draftId) == null) {
                            continue;
                        }
                        DynamicObject draftInfoFormDB = draftInfosFormDB.get(draftId).get(0);
                        if (draftInfoFormDB != null) {
                            BigDecimal currAvailableAmount = draftInfoFormDB.getBigDecimal("availableamount");
                            // Fails only when available is below transfer: available 100 with
                            // transfer 120 fails, while equal amounts pass.
                            if (currAvailableAmount.compareTo(currTransferAmt) < 0) {
                                String errMsg = String.format(ResManager.loadKDString(
                                        "%1$s 排程单对应 %2$s 票面信息转让金额不能大于票据的可用金额，当前转让金额为 %3$s，可用金额为 %4$s，请修改",
                                        "PayScheSaveOfDraftInfoValidator_4", "tmc-psd-business"),
                                        scheBill.getString("billno"),
                                        draftInfoFormDB.getString("draftbillno"), currTransferAmt, currAvailableAmount.toPlainString());
                                errMsgs.add(errMsg);
                            }
                        }
                    }
                    if (!errMsgs.isEmpty()) {
                        // Each failing bill gets a single error whose lines are joined with CRLF.
                        addErrorMessage(extendedDataEntity, errMsgs.stream().collect(Collectors.joining("\r\n")));
                    }

                }
            }
        }
    }

    /**
     * Collects the primary keys referenced by the multi-select field "draftno" and skips rows with
     * no referenced object. A null bill gives an empty set, so the caller's set difference needs
     * no null check.
     */
    private Set<Object> getDraftIds(DynamicObject scheBill) {
        if (null == scheBill) {
            return new HashSet<>();
        }
        DynamicObjectCollection draftnoList = scheBill.getDynamicObjectCollection("draftno");
        Set<Object> draftnoIds = draftnoList.stream().filter((v) -> v.getDynamicObject("fbasedataid") != null)
                .map((v) -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
        return draftnoIds;

    }
}
