/*
 * Serializable holder that links a source payment bill and entry to a target bill and entry by
 * their Long ids, with plain getters and setters and no checks.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure, and any change to
 * the fields alters it.
 */
public class ChangeLinkInfo implements Serializable {

    private Long srcPayId;

    private Long tarPayId;

    private Long srcPayEntryId;

    private Long tarPayEntryId;

    public Long getSrcPayId() {
        return srcPayId;
    }

    public void setSrcPayId(Long srcPayId) {
        this.srcPayId = srcPayId;
    }

    public Long getTarPayId() {
        return tarPayId;
    }

    public void setTarPayId(Long tarPayId) {
        this.tarPayId = tarPayId;
    }

    public Long getSrcPayEntryId() {
        return srcPayEntryId;
    }

    public void setSrcPayEntryId(Long srcPayEntryId) {
        this.srcPayEntryId = srcPayEntryId;
    }

    public Long getTarPayEntryId() {
        return tarPayEntryId;
    }

    public void setTarPayEntryId(Long tarPayEntryId) {
        this.tarPayEntryId = tarPayEntryId;
    }
}
