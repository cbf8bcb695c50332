/* Stand-in for the HR platform's person-change step codes, kept comma-separated in a bill's perchgstatus. */
package kd.sdk.hr.hpfs.common.enums;

public enum PerChgStatusEnum {
    SMALLEST_SUCCESS("1"), SMALLEST_FAIL("2"), SYNC_STATUS_CHG_S("3"), SUCCESS("9");

    private final String code;

    PerChgStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
