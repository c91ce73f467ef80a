/*
 * Runs when change-date bills are audited and writes their results onto the linked schedule bills.
 * beforeCommit reloads the change-date bills from storage and gathers every schbillid from their
 * entries. It loads those schedule bills in one call, then for each change-date bill copies the
 * entry's newdate into expectdate and its schedulstatus when that is not blank. All loaded
 * schedule bills are then saved through one "save" operation. process is empty; all work happens
 * in beforeCommit.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

/**
 * 排程单改期审核操作
 */
public class PaySchBillChangeDateAuditService extends AbstractTmcBizOppService{

    private static Log logger  = LogFactory.getLog(PaySchBillChangeDateAuditService.class);

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);

        List<Object> pkValueList = Stream.of(dataEntities).map(i -> i.getPkValue()).collect(Collectors.toList());

        // Entry values are read from the stored change-date bills, not from the entities passed
        // in, so the audit applies whatever was last saved.
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(pkValueList.toArray(),
                MetadataServiceHelper.getDataEntityType("psd_changedatebill"));

        logger.info(String.format("排程单-改期-审核，改期记录ids：{%s}", LoggerPrintHelper.printCollectionLogger(pkValueList)));

        List<Object> schBillIdList = Stream.of(dbDataArr).map(i -> i.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream).map(i -> i.get("schbillid")).collect(Collectors.toList());

        // The id values are converted through toString to Long; duplicates across bills are kept,
        // and loading still yields one object per schedule bill.
        List<Long> ids = schBillIdList.stream().map(i -> Long.valueOf(i.toString())).collect(Collectors.toList());

        DynamicObject[] schBillDataArr = TmcDataServiceHelper.load(ids.toArray(),
                MetadataServiceHelper.getDataEntityType("psd_schedulebill"));

        for (DynamicObject data : dbDataArr) {
            DynamicObjectCollection entryDataColl = data.getDynamicObjectCollection("entryentity");

            List<Object> currSchBillIdList = entryDataColl.stream().map(i -> i.getLong("schbillid"))
                    .collect(Collectors.toList());

            logger.info(String.format("排程单-改期-审核，当前改期单中排程单ids：{%s}", LoggerPrintHelper.printCollectionLogger(currSchBillIdList)));

            // The match uses contains on a list of Long values, so it relies on schedule-bill
            // primary keys being Long for equals to succeed.
            List<DynamicObject> currDbSchBillData = Arrays.stream(schBillDataArr)
                    .filter(i -> currSchBillIdList.contains(i.getPkValue())).collect(Collectors.toList());

            //遍历排程单数据
            currDbSchBillData.forEach(i ->{
                // If one schedule bill appears in several entries of the same change-date bill,
                // only the first matching entry is applied; get() cannot fail because the bill
                // passed the filter above.
                DynamicObject entryData = entryDataColl.stream()
                        .filter(j->i.getPkValue().equals(j.getLong("schbillid"))).findFirst().get();
                // A blank entry status leaves the schedule bill's current status unchanged, while
                // a non-blank one overwrites it.
                if (StringUtils.isNotEmpty(entryData.getString("schedulstatus").trim())) {
                    i.set("schedulstatus", entryData.get("schedulstatus"));
                }
                // expectdate is overwritten unconditionally with newdate, even when newdate is
                // empty.
                i.set("expectdate", entryData.get("newdate"));
            });
        }
        // One save covers every schedule bill of every audited change-date bill; when two audited
        // bills share a schedule bill, the later one in the loop wins because both edit the same
        // loaded object.
        TmcOperateServiceHelper.execOperate("save", "psd_schedulebill",
                schBillDataArr, OperateOption.create());
    }
}
