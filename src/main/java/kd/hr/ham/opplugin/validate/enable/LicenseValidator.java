/*
 * Stops a dispatch when an employee's license check fails. The employee ids under bb_em_tid.id are
 * collected into a set and passed to the certificate helper in one call. The helper returns
 * per-employee info holding status, name and number, and each entity is then judged against that
 * map.
 */
package kd.hr.ham.opplugin.validate.enable;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hpfs.business.application.service.cert.HRCertValidateServiceHelper;

/**
 * 人员许可校验器
 */
public class LicenseValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(LicenseValidator.class);

    @Override
    public void validate() {
        LOG.info("LicenseValidator start!");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<Long> employeeIds = Arrays.stream(dataEntities).
            map(dataEntity -> dataEntity.getDataEntity().getLong("bb_em_tid.id")).collect(Collectors.toSet());
        Map<Long, Map<String, Object>> empLicenseMap = HRCertValidateServiceHelper.checkPersonLicenses(employeeIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long employeeId = dataEntity.getDataEntity().getLong("bb_em_tid.id");
            // An employee absent from the result is reported as not found among licensed persons.
            if (!empLicenseMap.containsKey(employeeId)) {
                String message = ResManager.loadKDString("未检查到许可人员。", "LicenseValidator_0", "hr-ham-opplugin");
                this.addErrorMessage(dataEntity, message);
            } else {
                Map<String, Object> personInfo = empLicenseMap.get(employeeId);
                // Only a non-empty info map whose status is false raises the license error; an
                // empty map adds nothing. The message puts the name and number into positional
                // placeholders and is formatted with Locale.ROOT.
                if (!CollectionUtils.isEmpty(personInfo) && !((Boolean) personInfo.get("status"))) {
                    String name = (String) personInfo.get("name");
                    String number = (String) personInfo.get("number");
                    String message = String.format(Locale.ROOT, ResManager.loadKDString("%1$s（%2$s）许可校验异常，无法发起外派，请联系系统管理员确认许可信息。",
                            "LicenseValidator_1", "hr-ham-opplugin"), name, number);
                    this.addErrorMessage(dataEntity, message);
                }
            }
        }
        LOG.info("LicenseValidator end!");
    }
}
