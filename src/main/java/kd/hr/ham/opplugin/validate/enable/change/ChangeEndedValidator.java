/*
 * Reuses the ended-dispatch check from AbstractEndedValidator for the "ham_dispatchinfochg" form.
 * The only difference is wording that blocks starting a change.
 */
package kd.hr.ham.opplugin.validate.enable.change;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.ham.opplugin.validate.enable.back.AbstractEndedValidator;

/**
 * @Description 变更单已终止校验器
 */
public class ChangeEndedValidator extends AbstractEndedValidator {

    @Override
    protected String formType() {
        // The base class loads every field of this form before validation runs.
        return "ham_dispatchinfochg";
    }

    @Override
    protected String endedMessage(String empName) {
        // The employee name fills %1$s in the localized message.
        return String.format(Locale.ROOT,
            // 所选人员“%1$s”外派已终止，不可发起变更。
            ResManager.loadKDString("所选人员“%1$s”外派已终止，不可发起变更。", "ChangeEndedValidator_0",
                "hr-ham-opplugin", new Object[0]),
            empName);
    }

}
