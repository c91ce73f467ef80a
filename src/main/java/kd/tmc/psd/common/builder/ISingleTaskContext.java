/*
 * Lets one formula fetch task store and read back its source entity type.
 */
package kd.tmc.psd.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * @description: 单次公式取数任务的上下文（源单实体类型）
 */
public interface ISingleTaskContext {

    void setSrcEntityType(MainEntityType srcEntityType);

    MainEntityType getSrcEntityType();
}
