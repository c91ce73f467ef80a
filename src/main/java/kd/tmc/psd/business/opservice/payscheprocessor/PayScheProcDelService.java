/*
 * Deletes schedule-deal documents together with their schedule bills. process is empty, and the
 * work happens in beforeCommit, which loads each linked psd_schedulebill in full and passes it to
 * PayScheduleUtil.processPayScheduleBillDelete along with the instance's DraftLockServiceHelper.
 * If the operation fails, handlerException rolls back through the same helper.
 */
package kd.tmc.psd.business.opservice.payscheprocessor;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;
import kd.tmc.psd.business.utils.PayScheduleUtil;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

/**
 * 删除付款排程
 */
public class PayScheProcDelService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayScheProcDelService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // ismasterdata and batchnum are added to the fields loaded for the data entities.
        selector.add("ismasterdata");
        selector.add("batchnum");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    /**
     * One helper is shared by beforeCommit and handlerException, so a rollback acts on the work
     * recorded during the same operation.
     */
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        List<Object> payScheProcBillIds = Stream.of(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        logger.info("当前需要删除的排程处理单ID:{}", LoggerPrintHelper.printCollectionLogger(payScheProcBillIds));

        // The filtered query returns ids only, so the bills are reloaded by id with the full
        // psd_schedulebill type before deletion handling.
        DynamicObject[] payScheBills = TmcDataServiceHelper.load("psd_schedulebill", "id", new QFilter[]{
                new QFilter("schedealid", "in", payScheProcBillIds)
        });
        List<Object> payScheBillIds = Arrays.stream(payScheBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        payScheBills = TmcDataServiceHelper.load(payScheBillIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));

        PayScheduleUtil.processPayScheduleBillDelete(payScheBills, draftLockServiceHelper);
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // Calls the base afterProcessRollback first, then rolls back the work recorded by
        // draftLockServiceHelper.
        super.afterProcessRollback(dataEntities);
        draftLockServiceHelper.rollback();
    }
}
