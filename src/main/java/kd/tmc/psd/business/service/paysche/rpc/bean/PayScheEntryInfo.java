/*
 * Plain bean for one payment bill entry in a schedule: a bill id, an entry id and a
 * wait-for-schedule flag that defaults to false.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

/**
 * @title: 排程分录信息
 */
public class PayScheEntryInfo {

    private Long payId;

    private Long payEntryId;

    private boolean isWaitSche;

    public Long getPayId() {
        return payId;
    }

    public void setPayId(Long payId) {
        this.payId = payId;
    }

    public Long getPayEntryId() {
        return payEntryId;
    }

    public void setPayEntryId(Long payEntryId) {
        this.payEntryId = payEntryId;
    }

    /**
     * Under JavaBeans naming, this flag is exposed as the property waitSche, not isWaitSche.
     */
    public boolean isWaitSche() {
        return isWaitSche;
    }

    public void setWaitSche(boolean waitSche) {
        isWaitSche = waitSche;
    }
}
