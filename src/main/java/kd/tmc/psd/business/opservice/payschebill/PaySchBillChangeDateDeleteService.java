/*
 * Undoes the effect of change-date bills on their schedule bills when the bills are deleted.
 * beforeCommit loads every schedule bill referenced by the deleted bills' entries and restores
 * each one's schedulstatus from the matching entry. It removes the deleted bill's number and id
 * from the comma-separated changedaterecordno and changedaterecordid fields. When no record number
 * remains, it resets isexistchangedate to "0". All touched schedule bills are saved in one "save"
 * operation.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 排程单改期删除操作
 */
public class PaySchBillChangeDateDeleteService extends AbstractTmcBizOppService {

    /**
     * Adds the entry fields to the selector so the entities passed to beforeCommit carry schbillid
     * and schedulstatus; without them the entry loop below would have nothing to match or restore.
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

    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);

        List<Object> schBillIdList = Stream.of(dataEntities).map(i -> i.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream).map(i -> i.getLong("schbillid")).collect(Collectors.toList());

        DynamicObject[] schBillDataArr = TmcDataServiceHelper.load(schBillIdList.toArray(),
                MetadataServiceHelper.getDataEntityType("psd_schedulebill"));

        for (DynamicObject data : dataEntities) {
            // The bill's own pk and billno are the tokens removed from each schedule bill's record
            // lists below.
            Object pkValue = data.getPkValue();
            String changeDateBillNo = data.getString("billno");

            DynamicObjectCollection entryDataColl = data.getDynamicObjectCollection("entryentity");

            List<Object> currSchBillIdList = entryDataColl.stream().map(i -> i.getLong("schbillid"))
                    .collect(Collectors.toList());

            List<DynamicObject> currDbSchBillData = Arrays.stream(schBillDataArr)
                    .filter(i -> currSchBillIdList.contains(i.getPkValue())).collect(Collectors.toList());

            //遍历排程单数据
            currDbSchBillData.forEach(i ->{
                DynamicObject entryData = entryDataColl.stream()
                        .filter(j->i.getPkValue().equals(j.getLong("schbillid"))).findFirst().get();
                // The entry's schedulstatus holds the schedule bill's status from before the
                // change (the save service fills it in when blank), so copying it back restores
                // the original status.
                i.set("schedulstatus", entryData.get("schedulstatus"));

                String changeDataRecordNo = i.getString("changedaterecordno");
                String changeDataRecordId = i.getString("changedaterecordid");

                // Splitting turns "CD001,CD002" into [CD001, CD002]; wrapping in ArrayList is
                // needed because the list from Arrays.asList cannot shrink.
                List<String> changeDataRecordNoList = new ArrayList<>(Arrays.asList(changeDataRecordNo.split(",")));
                List<String> changeDataRecordIdList = new ArrayList<>(Arrays.asList(changeDataRecordId.split(",")));

                // remove(Object) drops only the first matching token, by bill number here and by
                // id string on the next line; for example [CD001, CD002] minus CD001 becomes
                // "CD002".
                changeDataRecordNoList.remove(changeDateBillNo);
                changeDataRecordIdList.remove(pkValue.toString());

                i.set("changedaterecordid", String.join(",", changeDataRecordIdList));
                i.set("changedaterecordno", String.join(",", changeDataRecordNoList));

                // Only the number list is checked: "CD001" with billno CD001 becomes an empty
                // list, so the flag is set to "0", while any remaining number keeps the flag as it
                // was.
                if (changeDataRecordNoList.size() == 0) {
                    i.set("isexistchangedate", "0");
                }
            });
        }
        TmcOperateServiceHelper.execOperate("save", "psd_schedulebill",
                schBillDataArr, OperateOption.create());
    }

}
