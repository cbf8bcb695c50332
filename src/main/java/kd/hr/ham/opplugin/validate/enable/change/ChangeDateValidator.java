/*
 * Checks each dispatch-info change entity by comparing its own "startdate" and "enddate" fields.
 * The end date may not fall before the start date. The error message shows the formatted start
 * date so the user can see the lower bound.
 */
package kd.hr.ham.opplugin.validate.enable.change;

import java.util.Date;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 外派信息变更单日期校验器
 */
public class ChangeDateValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(ChangeDateValidator.class);

    @Override
    public void validate() {
        LOGGER.info("start ChangeDateValidator validate");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // Both dates are read straight from the change entity, not through a nested path.
            Date start = extendedDataEntity.getDataEntity().getDate("startdate");
            Date end = extendedDataEntity.getDataEntity().getDate("enddate");
            String errorMsg = null;

            // Date.before is strict, so an end date equal to the start passes. An end date one day
            // before the start sets the message, filled with the start date formatted by
            // HRDateTimeUtils.formatDate.
            if (end.before(start)) {
                errorMsg = String.format(Locale.ROOT,
                        // 外派结束日期不可早于外派开始日期“%1$s”
                        ResManager.loadKDString("外派结束日期不可早于外派开始日期“%1$s”", "ChangeDateValidator_0",
                                "hr-ham-opplugin", new Object[0]),
                        HRDateTimeUtils.formatDate(start));
            }
            // errorMsg stays null when the dates are in order, so no message is added.
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                this.addErrorMessage(extendedDataEntity, errorMsg);
            }
        }

        LOGGER.info("end ChangeDateValidator validate");
    }
}
