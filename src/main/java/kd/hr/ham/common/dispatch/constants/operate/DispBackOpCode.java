/*
 * Operation codes of the back (return) bill, implemented by its plug-ins; none is read yet.
 */
package kd.hr.ham.common.dispatch.constants.operate;

/**
 * 回迁单操作编码
 */
public interface DispBackOpCode {
}
