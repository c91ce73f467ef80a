/*
 * Withdraws the submission of a payment schedule processing bill by loading it from its
 * processorid and running the unsubmit operation on it.
 */
package kd.tmc.psd.business.opservice.payscheprocessor;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

public class PayScheProcUnSubmitService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayScheProcUnSubmitService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only the first entity is read, so one call unsubmits a single processing bill no matter
        // how many entities are passed.
        long processorId = dataEntities[0].getLong("processorid");
        DynamicObject processorBill = TmcDataServiceHelper.loadSingle(processorId, EntityMetadataCache.getDataEntityType("psd_schedealbill"));
        logger.info("开始执行 {} 单据的撤销操作,退单的单据为: {}",
                "psd_schedealbill", LoggerPrintHelper.printDyObjLoggerByToString(processorBill));
        // The bill is freshly loaded from the database rather than taken from the entity passed
        // in.
        TmcOperateServiceHelper.execOperate("unsubmit", "psd_schedealbill", new DynamicObject[]{processorBill}, OperateOption.create());
    }
}
