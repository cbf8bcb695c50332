/*
 * Codes of the dispatch bill's dispatchstatus field.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 外派状态
 */
public enum DispatchStatusEnum {
    /** 待外派 */
    WAIT_DISPATCH("1"),
    /** 审批中 */
    APPROVING_DISPATCH("2"),
    /** 已生效 */
    EFFECTED_DISPATCH("3"),
    /** 已终止 */
    STOPED_DISPATCH("4");

    private final String code;

    DispatchStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
