/*
 * Constants of the dispatch bill, implemented by the classes that use them; none is read yet.
 */
package kd.hr.ham.common.dispatch.constants;

/**
 * 外派单常量
 */
public interface DispatchBillConstants {
}
