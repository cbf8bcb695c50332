/* Stand-in for the HR platform's bill status codes. */
package kd.sdk.hr.hlcm.common.enums;

public enum BillStatusEnum {
    STATUS_STAGING("A"), STATUS_SUBMITED("B"), STATUS_APPROVED("C"), STATUS_PASS("D"), STATUS_NO_PASS("E"),
    STATUS_RESUBMIT("G");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
