/*
 * Checks records before dispatch is ended and stops any record the end-dispatch service reports as
 * still in process. preparePropertys adds every field of ham_dispempposorgrel, so the service sees
 * fully loaded entities. validate then maps each service result to its record by the entity's own
 * id.
 */
package kd.hr.ham.opplugin.validate.disenable;

import java.util.ArrayList;
import java.util.List;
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
import kd.hr.ham.business.domain.dispatch.service.IDispatchEndService;
import kd.hr.hbp.common.util.HRObjectUtils;

/*
 * 终止外派逻辑检测
 */
public class EndDispatchProcessValidator extends AbstractValidator {
  private static final Log LOG = LogFactory.getLog(EndDispatchProcessValidator.class);


  @Override
  public Set<String> preparePropertys() {
    Set<String> fields = super.preparePropertys();
    // Adds every field name of ham_dispempposorgrel to the properties the framework loads, so no
    // field is missing when the service reads the records.
    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispempposorgrel");
    Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
    fields.addAll(new ArrayList<>(allFields.keySet()));
    return fields;
  }

  @Override
  public void validate() {
    LOG.info("start EndDispatchProcessValidator validate");
    ExtendedDataEntity[] dataEntities = this.getDataEntities();
    Map<Long, List<String>> dispatchProcess =
        IDispatchEndService.getInstance().validateEndDispatchInTransit(dataEntities);
    for (ExtendedDataEntity extendedDataEntity : dataEntities) {
      DynamicObject dynObj = extendedDataEntity.getDataEntity();
      // The lookup key is the record's own id field, matching how the service keys its result map.
      long empPosOrgRelId = dynObj.getLong("id");
      List<String> dispatchProcessRes = dispatchProcess.get(empPosOrgRelId);
      if (!HRObjectUtils.isEmpty(dispatchProcessRes)) {
        // A fatal error is raised, using the first returned string as the whole message.
        this.addFatalErrorMessage(extendedDataEntity, dispatchProcessRes.get(0));
      }
    }
    LOG.info("end EndDispatchProcessValidator validate");
  }
}
