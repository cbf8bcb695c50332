/*
 * Rejects with a fatal error any entity whose dispatch end date, read through the
 * "bb_po_tid.enddate" path, is judged by HRDateTimeUtils.dayBefore to fall before today's date. A
 * subclass supplies two things: formType(), whose entity metadata decides which fields are loaded,
 * and endedMessage(), which builds the error text from the employee name. The framework calls
 * preparePropertys before validate, so every path read in the loop must come from that form's
 * fields.
 */
package kd.hr.ham.opplugin.validate.enable.back;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public abstract class AbstractEndedValidator extends AbstractValidator {
    private static final Log LOG = LogFactory.getLog(AbstractEndedValidator.class);

    /**
     * 表单编号
     */
    protected abstract String formType();

    /**
     * 提示语
     *
     * @param empName 员工姓名
     * @return 提示语
     */
    protected abstract String endedMessage(String empName);

    @Override
    public Set<String> preparePropertys() {
        // Starts from the base set and adds every field name of the subclass's form, so the nested
        // "bb_po_tid" paths read in validate are loaded. formType() must name an entity that
        // EntityMetadataCache can resolve.
        Set<String> fields = super.preparePropertys();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formType());
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        fields.addAll(new ArrayList<>(allFields.keySet()));
        return fields;
    }

    /**
     * 校验已终止，提示已终止
     */
    public void validate() {
        LOG.info("AbstractEndedValidator.validate start");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject empPosOrgRelDy = dataEntity.getDataEntity();
            String empName = empPosOrgRelDy.getString("bb_po_tid.employee.name");
            Date endDate = empPosOrgRelDy.getDate("bb_po_tid.enddate");
            // 已终止
            if (HRDateTimeUtils.dayBefore(HRDateTimeUtils.truncateDate(endDate),
                HRDateTimeUtils.getNowDate())) {
                // The end date is truncated to the day before being compared with today. A true
                // result raises a fatal error, not an ordinary one, using the subclass's wording.
                addFatalErrorMessage(dataEntity, endedMessage(empName));
            }
        }
        LOG.info("AbstractEndedValidator.validate end");
    }

}
