/*
 * Codes written into the dispatch bill's billstatus and auditstatus fields.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 单据审核状态
 */
public enum DispatchAuditStatusEnum {
    /** 暂存 */
    TEMPSTORAGE("A"),
    /** 已终止 */
    STOPED("F");

    private final String code;

    DispatchAuditStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
