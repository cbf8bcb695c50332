/* Stand-in for the HR platform's base bill operation plug-in; it adds nothing of its own. */
package kd.hr.hbp.opplugin.web;

public class HRCoreBaseBillOp extends HRDataBaseOp {
}
