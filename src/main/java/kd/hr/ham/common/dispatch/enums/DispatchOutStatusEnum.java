/*
 * Codes of the dispatch bill's outstatus field, numbered like instatus.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 调出状态
 */
public enum DispatchOutStatusEnum {
    /** 待提交调出 */
    WAITSUBMIT_DISPATCHOUT("1"),
    /** 调出审批中 */
    APPROVING_DISPATCHOUT("2"),
    /** 调出审批通过 */
    APPROVED_DISPATCHOUT("3"),
    /** 调出审批不通过 */
    NOTPASS_DISPATCHOUT("4");

    private final String code;

    DispatchOutStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
