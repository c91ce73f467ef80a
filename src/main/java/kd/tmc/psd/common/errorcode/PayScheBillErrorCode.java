/*
 * Supplies the error codes for schedule bill checks on status, organization, period, freezing and
 * the change-date lock. Each public method builds a new ErrorCode through create, pairing a fixed
 * PSD-SCHEBILL code with a message that ResManager.loadKDString returns for the Chinese text,
 * resource key and project. The methods are instance methods, so callers need an instance first,
 * and the text is loaded again on every call rather than kept in a field.
 */
package kd.tmc.psd.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * @description: 付款排程单错误码
 */
public class PayScheBillErrorCode {

    private static final String PROJECT = "tmc-psd-common";

    /**
     * None of the messages contains a % specifier, so when one of these codes is given to
     * PsdException with arguments, String.format returns the text unchanged and ignores the extra
     * arguments.
     */
    private ErrorCode create(String code, String message, String resKey) {
        return new ErrorCode(code, ResManager.loadKDString(message, resKey, PROJECT, new Object[0]));
    }

    /** 只有未排程的排程单才能发起排程 */
    public ErrorCode ILLEGAL_STATUS() {
        return create("PSD-SCHEBILL-001", "只有未排程的排程单才能发起排程。", "PayScheBillErrorCode_1");
    }

    /** 不能跨组织排程 */
    public ErrorCode MUTEX_ORG_EXIST() {
        return create("PSD-SCHEBILL-002", "不能跨组织排程，请选择同一组织的排程单。", "PayScheBillErrorCode_2");
    }

    /** 期望付款日不能跨排程期间 */
    public ErrorCode MUTEX_EXPECTDATE_EXIST() {
        return create("PSD-SCHEBILL-003", "不能跨期间排程，请选择期望付款日在同一排程期间的排程单。", "PayScheBillErrorCode_3");
    }

    /** 期望付款日没有排程期间 */
    public ErrorCode PERIOD_NOT_EXIST() {
        return create("PSD-SCHEBILL-004", "期望付款日不在任何排程期间内，请先维护排程期间。", "PayScheBillErrorCode_4");
    }

    /** 改期只允许同一组织 */
    public ErrorCode CHANGE_DATE_NOT_EQUALS_ORG() {
        return create("PSD-SCHEBILL-005", "改期只允许选择同一组织的排程单。", "PayScheBillErrorCode_5");
    }

    /** 只有未排程或已排程的排程单才能改期 */
    public ErrorCode CHANGE_DATE_STATUES() {
        return create("PSD-SCHEBILL-006", "只有未排程或已排程的排程单才能发起改期。", "PayScheBillErrorCode_6");
    }

    /** 已合并的排程单不能改期 */
    public ErrorCode CHANGE_DATE_BATCHNUM() {
        return create("PSD-SCHEBILL-007", "排程单已合并，无法发起改期。", "PayScheBillErrorCode_7");
    }

    /** 排程期间早于当前期间 */
    public ErrorCode EXPECTDATE_BEFORE_CURR() {
        return create("PSD-SCHEBILL-008", "排程期间必须是当前期间或当前期间之后的期间。", "PayScheBillErrorCode_8");
    }

    /** 冻结的排程单不能排程 */
    public ErrorCode FREEZE_STATUS() {
        return create("PSD-SCHEBILL-009", "排程单已冻结，无法发起排程。", "PayScheBillErrorCode_9");
    }

    /** 冻结的排程单不能改期 */
    public ErrorCode FREEZE_STATUS_CHANGEDATE() {
        return create("PSD-SCHEBILL-010", "排程单已冻结，无法发起改期。", "PayScheBillErrorCode_10");
    }

    /** 改期互斥锁申请失败 */
    public ErrorCode CHANGE_DATE_MUTEX() {
        return create("PSD-SCHEBILL-011", "排程单正在被其他用户操作，无法发起改期，请稍后再试。", "PayScheBillErrorCode_11");
    }
}
