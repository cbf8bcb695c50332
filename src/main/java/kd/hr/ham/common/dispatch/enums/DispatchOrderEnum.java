/*
 * Codes of the dispatch bill's disoutinorder field: which side (in or out) applies first.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 调入调出顺序
 */
public enum DispatchOrderEnum {
    /** 先调入、后调出 */
    IN_2_OUT("1"),
    /** 先调出、后调入 */
    OUT_2_IN("2");

    private final String code;

    DispatchOrderEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The value stored in disoutinorder, i.e. the code.
     */
    public String getOrder() {
        return code;
    }

    /**
     * @return the order with this code, or null when there is none
     */
    public static DispatchOrderEnum getEnumByCode(String code) {
        for (DispatchOrderEnum order : values()) {
            if (order.code.equals(code)) {
                return order;
            }
        }
        return null;
    }
}
