/*
 * Each call builds a new PayScheServiceImpl. The no-argument form uses the implementation's
 * no-argument constructor, and the other form passes on a map of rule DynamicObjects keyed by Long
 * ids.
 */
package kd.tmc.psd.business.service.paysche.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.service.impl.PayScheServiceImpl;

public class PayScheServiceFactory {

    /***
     * 获取支付计划服务（默认配置的流水号生成规则）
     */
    public static IPayScheService getPayScheService(){
        return new PayScheServiceImpl();
    }

    /**
     * 获取支付计划服务（指定流水号规则）
     * @param defaultRules 流水号规则
     */
    public static IPayScheService getPayScheService(Map<Long,DynamicObject> defaultRules){
        return new PayScheServiceImpl(defaultRules);
    }

}
