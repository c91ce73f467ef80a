/*
 * Saving a change-date bill marks its schedule bills as being rescheduled and keeps their
 * back-links in sync. process loads the stored version of bills already saved and locks each
 * referenced schedule-bill id under "changedateop", failing when any lock is refused. It then
 * fills blank entry statuses from the schedule bill's current status and calls paySchBillHandle,
 * releasing only the granted locks in finally. paySchBillHandle sets each linked schedule bill to
 * CHANGEDATE and appends the bill's number and id to its record lists. Schedule bills dropped from
 * the stored version get their status restored and their links removed, and everything is saved in
 * one call.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.errorcode.PayScheBillErrorCode;
import kd.tmc.psd.common.exception.PsdException;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 保存排程单改期逻辑处理操作服务
 */
public class PaySchBillChangeDateSaveService extends AbstractTmcBizOppService {

    /**
     * The entry fields are added to the selector so process can read schbillid and schedulstatus
     * from the passed entities.
     */
    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("entryentity");
        selector.add("entryentity.schbillid");
        selector.add("entryentity.schedulstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // A pk of 0L marks a bill not yet saved, which has no stored version to compare against,
        // so it is left out of the reload.
        List<Object> existDataPkList = Stream.of(dynamicObjects).filter(i -> !i.getPkValue().equals(0L))
                .map(i -> i.getPkValue()).collect(Collectors.toList());
        // existDataMap stays null when every bill is new; paySchBillHandle checks for null before
        // using it.
        Map<Object, DynamicObject> existDataMap = null;
        if (existDataPkList.size()> 0) {
            DynamicObject[] dbData = TmcDataServiceHelper.load(existDataPkList.toArray(),
                    MetadataServiceHelper.getDataEntityType("psd_changedatebill"));
            existDataMap =  Arrays.stream(dbData).collect(Collectors.toMap(i -> i.getPkValue(), Function.identity()));
        }

        List<Object> schBillIdList = Stream.of(dynamicObjects).map(i -> i.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream).map(i -> i.get("schbillid")).collect(Collectors.toList());

        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();

        List<String> pkStrList = schBillIdList.stream().map(i -> i.toString()).collect(Collectors.toList());
        // batchRequest maps each schedule-bill id string to whether its lock was granted.
        Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(pkStrList,
                "psd_schedulebill", "changedateop");
        try {
            Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                if (next.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }

            // One refused lock aborts the whole save with the change-date mutex error; requestIds
            // is already filled at this point, so finally still releases the locks that were
            // granted.
            if (requestFailIds.size() > 0) {
                PayScheBillErrorCode payScheBillErrorCode = new PayScheBillErrorCode();
                throw new PsdException(payScheBillErrorCode.CHANGE_DATE_MUTEX());
            }

            List<Long> ids = schBillIdList.stream().map(i -> Long.valueOf(i.toString())).collect(Collectors.toList());

            DynamicObject[] schBillDataArr = TmcDataServiceHelper.load(ids.toArray(),
                    MetadataServiceHelper.getDataEntityType("psd_schedulebill"));

            for (DynamicObject data : dynamicObjects) {
                DynamicObjectCollection entryDataColl = data.getDynamicObjectCollection("entryentity");

                List<Object> currSchBillIdList = entryDataColl.stream().map(i -> i.getLong("schbillid"))
                        .collect(Collectors.toList());

                List<DynamicObject> currDbSchBillData = Arrays.stream(schBillDataArr)
                        .filter(i -> currSchBillIdList.contains(i.getPkValue())).collect(Collectors.toList());

                //遍历改期单据体数据
                entryDataColl.forEach(i ->{
                    // An entry whose schedule bill was not loaded makes get() throw
                    // NoSuchElementException.
                    DynamicObject schBillData = currDbSchBillData.stream()
                            .filter(j->j.getPkValue().equals(i.getLong("schbillid"))).findFirst().get();
                    // An entry status already set, for instance on a resave, is kept, so the first
                    // recorded pre-change status survives later saves.
                    if (i.get("schedulstatus") == null || "".equals(i.getString("schedulstatus").trim())) {
                        i.set("schedulstatus", schBillData.get("schedulstatus"));
                    }
                });
            }
            paySchBillHandle(dynamicObjects, schBillDataArr, existDataMap);
        } finally {
            // Only granted ids are released, so locks held by other operations are not freed here.
            MutexServiceHelper.batchRelease(requestIds, "psd_schedulebill", "changedateop");
        }
    }

    /**
     * 改期完处理排程单数据
     */
    public void paySchBillHandle(DynamicObject[] dataEntities, DynamicObject[] schBillDataArr, Map<Object,
            DynamicObject> existDataMap) {

        // Each pair holds a stored change-date bill and those of its stored entries whose schedule
        // bills are no longer in the current entries.
        List<Pair<DynamicObject, List<DynamicObject>>> needReductionData = new ArrayList<>(1);
        List<DynamicObject> needUpdateSchData = new ArrayList<>(5);
        for (DynamicObject data : dataEntities) {
            Object pkValue = data.getPkValue();
            String changeDateBillNo = data.getString("billno");
            // For a new bill, or one missing from the map, this stays empty, so nothing is
            // scheduled for restore.
            List<DynamicObject> existSchDataIdList = new ArrayList<>(1);
            DynamicObject existData =  null;
            if (existDataMap != null && existDataMap.get(pkValue) != null) {
                existData = existDataMap.get(pkValue);
                existSchDataIdList = existData.getDynamicObjectCollection("entryentity");
            }

            DynamicObjectCollection entryDataColl = data.getDynamicObjectCollection("entryentity");

            List<Object> currSchBillIdList = entryDataColl.stream().map(i -> i.getLong("schbillid"))
                    .collect(Collectors.toList());

            List<DynamicObject> currDbSchBillData= Arrays.stream(schBillDataArr)
                    .filter(i ->currSchBillIdList.contains(i.getPkValue())).collect(Collectors.toList());

            for (DynamicObject schData : currDbSchBillData) {
                schData.set("schedulstatus", ScheStatusEnum.CHANGEDATE.getValue());

                String changeDataRecordNo = schData.getString("changedaterecordno");
                String changeDataRecordId = schData.getString("changedaterecordid");

                // Splitting a blank field yields a single empty token, which the remove("") calls
                // below discard, so "" becomes an empty list instead of [""].
                String[] changeDataRecordNoArr = changeDataRecordNo.trim().split(",");
                String[] changeDataRecordIdArr = changeDataRecordId.trim().split(",");

                List<String> changeDataRecordNoList = new ArrayList<>(Arrays.asList(changeDataRecordNoArr));
                List<String> changeDataRecordIdList = new ArrayList<>(Arrays.asList(changeDataRecordIdArr));
                changeDataRecordNoList.remove("");
                changeDataRecordIdList.remove("");

                // The contains checks keep a resave from adding duplicates: "" saved as CD001
                // gives "CD001", and "CD001" then saved as CD002 gives "CD001,CD002", while saving
                // CD001 again leaves it unchanged.
                if (!changeDataRecordNoList.contains(changeDateBillNo)) {
                    changeDataRecordNoList.add(changeDateBillNo);
                }

                if (!changeDataRecordIdList.contains(pkValue.toString())) {
                    changeDataRecordIdList.add(pkValue.toString());
                }

                schData.set("changedaterecordid", String.join(",", changeDataRecordIdList));
                schData.set("changedaterecordno", String.join(",", changeDataRecordNoList));
                schData.set("isexistchangedate", "1");

                //仍在当前改期单中的排程单无需还原
                List<DynamicObject> needRemove = existSchDataIdList.stream()
                        .filter(i -> schData.getPkValue().equals(i.getLong("schbillid"))).collect(Collectors.toList());

                // Removing entries still present in the current bill leaves only the dropped
                // schedule bills; this changes the stored bill's entry collection in memory, which
                // the restore loop below reads.
                existSchDataIdList.removeAll(needRemove);

            }
            if (existSchDataIdList.size() > 0) {
                needReductionData.add(Pair.of(existData, existSchDataIdList));
            }
        }

        // Every currently linked schedule bill is saved, whether or not any restore is needed.
        needUpdateSchData.addAll(Arrays.asList(schBillDataArr));

        if (needReductionData.size() > 0) {

            // Dropped schedule bills are loaded fresh, since they are not part of schBillDataArr.
            List<Long> schIdList = needReductionData.stream().map(i -> i.getRight()).flatMap(Collection::stream)
                    .map(i -> i.getLong("schbillid")).collect(Collectors.toList());

            DynamicObject[] oldSchDataArr = TmcDataServiceHelper.load(schIdList.toArray(),
                    MetadataServiceHelper.getDataEntityType("psd_schedulebill"));

            for (Pair<DynamicObject, List<DynamicObject>> needReductionDatum : needReductionData) {

                List<DynamicObject> right = needReductionDatum.getRight();

                DynamicObject changeDateBill = needReductionDatum.getLeft();

                for (DynamicObject needReData : right) {

                    Long schId = needReData.getLong("schbillid");

                    DynamicObject dbData = Arrays.stream(oldSchDataArr)
                            .filter(i -> i.getPkValue().equals(schId))
                            .findFirst().get();

                    // The lookup succeeds because removeAll took out only the entries still in
                    // use, and the dropped entries remain in the stored collection.
                    DynamicObject entryData = changeDateBill.getDynamicObjectCollection("entryentity").stream()
                            .filter(i -> dbData.getPkValue().equals(i.getLong("schbillid")))
                            .findFirst().get();

                    // The status recorded on the stored entry is written back, reversing the
                    // earlier CHANGEDATE.
                    dbData.set("schedulstatus", entryData.get("schedulstatus"));

                    String changeDataRecordNo = dbData.getString("changedaterecordno");
                    String changeDataRecordId = dbData.getString("changedaterecordid");

                    List<String> changeDataRecordNoList = new ArrayList<>(Arrays.asList(changeDataRecordNo.split(",")));
                    List<String> changeDataRecordIdList = new ArrayList<>(Arrays.asList(changeDataRecordId.split(",")));

                    // The stored bill's number and id are removed, and the flag is reset to "0"
                    // only when the number list ends up empty, in the same way as the delete
                    // service.
                    changeDataRecordNoList.remove(changeDateBill.get("billno"));
                    changeDataRecordIdList.remove(changeDateBill.getPkValue().toString());

                    dbData.set("changedaterecordid", String.join(",", changeDataRecordIdList));
                    dbData.set("changedaterecordno", String.join(",", changeDataRecordNoList));

                    if (changeDataRecordNoList.size() == 0) {
                        dbData.set("isexistchangedate", "0");
                    }
                }
            }
            needUpdateSchData.addAll(Arrays.asList(oldSchDataArr));
        }

        // All changes are written directly with SaveServiceHelper in one call, rather than through
        // the "save" operation that the audit and delete services use.
        SaveServiceHelper.save(needUpdateSchData.toArray(new DynamicObject[0]));
    }

}
