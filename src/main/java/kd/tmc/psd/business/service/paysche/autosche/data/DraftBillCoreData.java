/*
 * Holds the facts about one draft bill that selection needs. The id is set at construction and
 * every other field through setters. Equality and hash code use only the id, so a set of these
 * holds one entry per bill regardless of amount or lock changes.
 */
package kd.tmc.psd.business.service.paysche.autosche.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

/**
 * 选票用的票据核心数据，以票据 id 判断相等
 */
public class DraftBillCoreData {

    /**
     * The only field the constructor sets; it may be null, and two null ids count as equal.
     */
    private Long id;
    // 可用金额
    private BigDecimal avaliableAmount;
    // 到期日
    private Date date;
    // 来源系统，bei 为银企直联票据
    private String sourceSys;
    // 承兑人开户行行号
    private String bankCode;
    /**
     * Currency id of the bill; being boxed, it stays null until set.
     */
    private Long currencyId;
    // 是否已被锁定
    private boolean locked;
    // 锁定的付款排程单 id
    private Long lockSourceId;
    // 票据类型联动的结算方式
    private Set<Long> settleTypeIdLst;
    // 收款人名称
    private String recName;

    /**
     * Every other field stays null or false until set, so readers must allow for unset values.
     */
    public DraftBillCoreData(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public BigDecimal getAvaliableAmount() {
        return avaliableAmount;
    }

    public void setAvaliableAmount(BigDecimal avaliableAmount) {
        this.avaliableAmount = avaliableAmount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSourceSys() {
        return sourceSys;
    }

    public void setSourceSys(String sourceSys) {
        this.sourceSys = sourceSys;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Long getLockSourceId() {
        return lockSourceId;
    }

    public void setLockSourceId(Long lockSourceId) {
        this.lockSourceId = lockSourceId;
    }

    public Set<Long> getSettleTypeIdLst() {
        return settleTypeIdLst;
    }

    public void setSettleTypeIdLst(Set<Long> settleTypeIdLst) {
        this.settleTypeIdLst = settleTypeIdLst;
    }

    public String getRecName() {
        return recName;
    }

    public void setRecName(String recName) {
        this.recName = recName;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof DraftBillCoreData && Objects.equals(id, ((DraftBillCoreData) o).id));
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the same id gives the same hash, and a null id hashes to 0.
        return Objects.hashCode(id);
    }

}
