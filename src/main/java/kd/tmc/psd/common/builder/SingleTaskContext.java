/*
 * Keeps the source entity type in a single field; getSrcEntityType returns null until the setter
 * has been called.
 */
package kd.tmc.psd.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * @description: 单次公式取数任务的上下文
 */
public class SingleTaskContext implements ISingleTaskContext {

    private MainEntityType srcEntityType;

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }

    @Override
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }
}
