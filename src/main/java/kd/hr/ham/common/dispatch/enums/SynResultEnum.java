/*
 * Codes of the synresult field; the "2" (syncing) is written as a literal by its callers.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 同步结果
 */
public enum SynResultEnum {
    /** 待同步 */
    WAIT_SYNCHRONIZE("1"),
    /** 同步成功 */
    SUCCESS_SYNCHRONIZE("3"),
    /** 同步失败 */
    FAIL_SYNCHRONIZE("4");

    private final String code;

    SynResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
