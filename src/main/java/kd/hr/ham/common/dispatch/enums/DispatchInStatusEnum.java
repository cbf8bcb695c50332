/*
 * Codes of the dispatch bill's instatus field; SUSPEND_DISPATCHALL is also written into outstatus.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 调入状态
 */
public enum DispatchInStatusEnum {
    /** 待提交调入 */
    WAITSUBMIT_DISPATCHIN("1"),
    /** 调入审批中 */
    APPROVING_DISPATCHIN("2"),
    /** 调入审批通过 */
    APPROVED_DISPATCHIN("3"),
    /** 调入审批不通过 */
    NOTPASS_DISPATCHIN("4"),
    /** 已终止（调入、调出通用） */
    SUSPEND_DISPATCHALL("5");

    private final String code;

    DispatchInStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
