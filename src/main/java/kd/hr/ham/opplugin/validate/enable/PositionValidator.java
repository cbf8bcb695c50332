/*
 * Applies the permission rules implemented by CommonPermissionValidateService to each entity and
 * turns every non-empty message into an error. One service instance is built from all data objects
 * at once and is then asked about each object in turn.
 */
package kd.hr.ham.opplugin.validate.enable;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.odc.service.CommonPermissionValidateService;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 组织权限校验器
 */
public class PositionValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(PositionValidator.class);

    public void validate() {
        LOGGER.info("start PositionValidator validate");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        List<DynamicObject> dataInfoList = Arrays.stream(dataEntities).
                map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // The entity type name is taken from the first object and used for the whole batch, so the
        // array must not be empty.
        String entityType = dataInfoList.get(0).getDataEntityType().getName();
        CommonPermissionValidateService commonPermissionValidateService = new CommonPermissionValidateService(dataInfoList, entityType);

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            String errMsg = commonPermissionValidateService.validate(dy);
            // An empty message means the object passed and adds no error.
            if (HRStringUtils.isNotEmpty(errMsg)) {
                this.addErrorMessage(extendedDataEntity, errMsg);
            }
        }
        LOGGER.info("end PositionValidator validate");
    }

}
