/* Stand-in for the HR platform's base validator; it adds nothing to the platform's. */
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class HRDataBaseValidator extends AbstractValidator {
}
