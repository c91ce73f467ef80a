/*
 * Carries one payment schedule bill id with two flags, split into a group and split by difference,
 * as one element of PayScheDelDtxParam's list.
 */
package kd.tmc.psd.business.dtx.model;

import java.io.Serializable;

public class PayScheDelDtxModel implements Serializable {
    /**
     * This is a boxed Long, so it stays null until it is set.
     */
    private Long payScheId;
    /**
     * 是否被分组
     */
    private boolean isSplit;
    /**
     * 是否被差额分组
     */
    private boolean isDiffSplit;

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public boolean isSplit() {
        return isSplit;
    }

    public void setSplit(boolean split) {
        isSplit = split;
    }

    public boolean isDiffSplit() {
        return isDiffSplit;
    }

    public void setDiffSplit(boolean diffSplit) {
        isDiffSplit = diffSplit;
    }
}
