/*
 * Audit operation codes of the dispatch bill, implemented by its workflow plug-in; none is read yet.
 */
package kd.hr.ham.common.dispatch.constants.operate;

/**
 * 外派单审核操作编码
 */
public interface DispatchAuditOpCode {
}
