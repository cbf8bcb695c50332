/*
 * Codes of the back (return) bill's backstatus field.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 回迁状态
 */
public enum DispatchBackStatusEnum {
    /** 待提交 */
    WAIT_SUBMIT("1"),
    /** 审批中 */
    APPROVING("2"),
    /** 审批通过 */
    PASS("3"),
    /** 已废弃 */
    DISCARD("4");

    private final String code;

    DispatchBackStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
