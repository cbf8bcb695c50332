/*
 * Applies the ended-dispatch check from AbstractEndedValidator to the "ham_dispback" form, with
 * wording that blocks starting a dispatch return.
 */
package kd.hr.ham.opplugin.validate.enable.back;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 派返单已终止校验器
 */
public class BackEndedValidator extends AbstractEndedValidator {

    @Override
    protected String formType() {
        // The metadata of this form decides which fields the base class loads.
        return "ham_dispback";
    }

    @Override
    protected String endedMessage(String empName) {
        // The employee name fills the %1$s placeholder of the localized text.
        return String.format(Locale.ROOT,
            // 所选人员“%1$s”外派已终止，不可发起派返。
            ResManager.loadKDString("所选人员“%1$s”外派已终止，不可发起派返。", "BackEndedValidator_0",
                "hr-ham-opplugin", new Object[0]),
            empName);
    }

}
