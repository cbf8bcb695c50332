/*
 * Checks the dates of each dispatch return entity by handing it to
 * IDispatchBackBillService.backDateValidator, which holds the actual date rule and returns an
 * error text.
 */
package kd.hr.ham.opplugin.validate.enable.back;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBackBillService;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 派返单日期校验器
 */
public class BackDateValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(BackDateValidator.class);

    @Override
    public void validate() {
        LOGGER.info("start BackDateValidator validate");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // The service is looked up again for every entity. A null or empty result means the
            // entity passes, and any other text is attached unchanged as an error.
            String errorMsg = IDispatchBackBillService.getInstance()
                .backDateValidator(extendedDataEntity);
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                this.addErrorMessage(extendedDataEntity, errorMsg);
            }
        }
        LOGGER.info("end BackDateValidator validate");
    }

}
