/*
 * Deletes payment schedule bills as a step of an eventual-consistency distributed transaction.
 * execute unpacks the model list and hands it to dealPayScheDelete. That method loads the bills by
 * id, builds one charge-back info per bill and sends them as JSON to the remote deletePayBill
 * service. afterCallServiceDoThing then deletes the local bills only when the reply status is
 * SUCCESS, and otherwise throws the returned error message, so local bills stay in place whenever
 * the remote side does not confirm.
 */
package kd.tmc.psd.business.dtx.service;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.business.dtx.model.PayScheDelDtxModel;
import kd.tmc.psd.business.dtx.param.PayScheDelDtxParam;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.rpc.bean.ChargeBackInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.RpcStatus;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

/**
 * 排程单删除的定义分布式事务类
 */
public class PayScheBillDelDtxService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(PayScheBillDelDtxService.class);

    /**
     * The param must be a PayScheDelDtxParam or the cast throws ClassCastException; any exception
     * from the delete path, remote or local, propagates out of execute instead of being turned
     * into a response.
     */
    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {

        //参数接收
        PayScheDelDtxParam p = (PayScheDelDtxParam) param;
        List<PayScheDelDtxModel> delDtxModels = p.getDtxParam();

        //调用关联服务的删除接口
        dealPayScheDelete(delDtxModels);

        //最终一致性事务，直接返回null
        return null;
    }

    /**
     * 排程单删除调用关联服务 payScheService 中的 deletePayBill 方法
     *
     * @param delDtxModels 待删除的排程单数据
     */
    private void dealPayScheDelete(List<PayScheDelDtxModel> delDtxModels) {
        // Null models are skipped; the same id list is used both to load the bills and for the
        // final local delete, so both act on the same ids.
        List<Long> ids = delDtxModels.stream().filter(Objects::nonNull)
                .map(PayScheDelDtxModel::getPayScheId).collect(Collectors.toList());
        logger.info(String.format("排程单删除需要进行删除服务的排程单: %s",
                LoggerPrintHelper.printObjectLoggerByToString(ids)));
        // Full bill objects are loaded because createChargeBackInfo builds each charge-back entry
        // from the loaded bill rather than from the id alone.
        DynamicObject[] payScheBills = TmcDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        List<ChargeBackInfo> infos = Arrays.stream(payScheBills).map(PayScheHelper::createChargeBackInfo)
                .collect(Collectors.toList());
        //远程服务调用删除
        logger.info("执行删除微服务 payScheDel 调用，请求报文:{}", LoggerPrintHelper.printObjectLoggerByToString(infos));
        // The remote call receives the charge-back list serialized as a JSON array string, and its
        // reply is cast to String on the next line, so a non-string reply throws
        // ClassCastException before any local delete happens.
        Object invokeResult = DispatchServiceHelper.invokeBizService("fi", "cas", "payScheService",
                "deletePayBill", JSON.toJSONString(infos));
        PayRpcResult rpcResult = JSON.parseObject((String) invokeResult, PayRpcResult.class);
        logger.info("执行删除微服务 payScheDel 调用，响应报文:{}",
                LoggerPrintHelper.printObjectLoggerByToString(rpcResult));
        // The ids passed here are the ones collected from the models, not ids echoed back by the
        // remote service.
        afterCallServiceDoThing("payScheDel", rpcResult, ids);

    }

    /**
     * rpc 远程调用服务，远程方面处理完成后，本地后续处理
     *
     * @param microServiceName 远程服务名
     * @param rpcResult        调用结果
     * @param ids              调用本次调用数据涉及原单的id
     */
    private void afterCallServiceDoThing(String microServiceName, PayRpcResult rpcResult, List<Long> ids) {
        logger.info(String.format("排程单%s服务操作结果:%s", microServiceName, LoggerPrintHelper.printObjectLoggerByJSON(rpcResult)));
        // The two status checks are complementary: SUCCESS leads only to the local delete, and any
        // other status leads only to the exception.
        if (RpcStatus.SUCCESS == rpcResult.getStatus()) {
            //删除排程单
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("psd_schedulebill"),
                    ids.toArray());
            //这里没有做过异常捕获，删除出现异常就抛出去，最终让事务回退
        }
        //调用失败则抛出异常
        if (RpcStatus.SUCCESS != rpcResult.getStatus()) {
            // The exception carries the remote error message and aborts the transaction step, so
            // the local schedule bills are left undeleted.
            throw new KDBizException(rpcResult.getErrMsg());
        }

    }

}
