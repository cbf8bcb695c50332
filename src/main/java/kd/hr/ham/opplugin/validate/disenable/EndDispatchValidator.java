/*
 * Checks records of ham_dispempposorgrel before a dispatch is ended, either one record or a batch.
 * preparePropertys asks the framework to load every field of that entity, so validate can read the
 * employee name, start date and end date. validate first picks the requested end date. In batch
 * mode it comes from the per-record returnData JSON; otherwise it comes from the single enddate
 * option. It then rejects records whose dispatch has already ended or whose start date falls after
 * the requested end date. Any exception raised during the checks is rethrown wrapped in a
 * KDException.
 */
package kd.hr.ham.opplugin.validate.disenable;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 结束外派操作校验器（单个与批量）
 */
public class EndDispatchValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(EndDispatchValidator.class);

    @Override
    public Set<String> preparePropertys() {
        // Takes the base property set and adds every field name of ham_dispempposorgrel, looked up
        // from cached metadata; because the result is a set, duplicate names collapse.
        Set<String> fields = super.preparePropertys();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("ham_dispempposorgrel");
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        fields.addAll(new ArrayList<>(allFields.keySet()));
        return fields;
    }


    public void validate() {

        LOG.info("EndDispatchValidator.validate start");
        final StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();
            Map<Long, Date> batchEnddateMap = new HashMap<>(16);
            // Batch mode is on only when the batchEndDispatch variable exists and equals "1".
            // returnData is expected to be a JSON object whose keys are record ids and whose
            // values hold an enddate string, so the key "1001" becomes the map key 1001L.
            if (this.getOption().containsVariable("batchEndDispatch") && "1".equals(this.getOption().getVariableValue("batchEndDispatch"))) {
                // 批量的ReturnData
                String returnDataStr = this.getOption().getVariableValue("returnData", "");
                JSONObject returnData = JSONObject.parseObject(returnDataStr);
                if (returnData != null) {
                    for (Map.Entry<String, Object> entry : returnData.entrySet()) {
                        JSONObject value = (JSONObject) entry.getValue();
                        Long id = Long.parseLong(entry.getKey());
                        String endDateStr = value.getString("enddate");
                        batchEnddateMap.put(id, DateUtils.stringToDate(endDateStr));
                    }
                }
            }

            // 单个结束外派，结束日期
            String dispEndDateStr = this.getOption().getVariableValue("enddate", "");
            // This is read even in batch mode, but it is used only when the batch map stays empty.
            Date singleEnddate = DateUtils.stringToDate(dispEndDateStr);

            for (ExtendedDataEntity dataEntity : this.dataEntities) {

                DynamicObject empPosOrgRelDy = dataEntity.getDataEntity();
                Long empPosOrgId = (Long) empPosOrgRelDy.getPkValue();
                String empName = empPosOrgRelDy.getDynamicObject("employee").getString("name");
                Date startDate = empPosOrgRelDy.getDate("startdate");
                Date endDate = empPosOrgRelDy.getDate("enddate");

                // An empty batch map falls back to the single end date for every record, including
                // batch mode with missing or empty returnData.
                Date enddate = (batchEnddateMap.isEmpty()) ? singleEnddate : batchEnddateMap.get(empPosOrgId);

                // 外派已结束
                if (HRDateTimeUtils.dayBefore(HRDateTimeUtils.truncateDate(endDate), HRDateTimeUtils.getNowDate())) {
                    // 所选人员\u201c{0}\u201d外派已终止，无需重复操作。
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("所选人员“{0}”外派已终止，无需重复操作。", "EndDispatchValidator_1", "hr-ham-opplugin", empName));
                } else if (HRDateTimeUtils.dayAfter(HRDateTimeUtils.truncateDate(startDate), enddate)) {
                    // 外派结束日期应晚于或等于外派开始日期\u201c{0}\u201d。
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("外派结束日期应晚于或等于外派开始日期“{0}”。", "EndDispatchValidator_2", "hr-ham-opplugin", HRDateTimeUtils.format(startDate, "yyyy-MM-dd")));
                }
            }
            // Elapsed time is logged only when all records were checked without an exception.
            stopWatch.stop();
            LOG.info("EndDispatchValidator.validate end, cost: {} ms", stopWatch.getTime());
        } catch (Exception e) {
            // 监控启动异常。
            ErrorCode errorCode = new ErrorCode("", ResManager.loadKDString("监控启动异常。", "EndDispatchValidator_3", "hr-ham-opplugin"));
            // Any failure, including a parse error from returnData or a failed cast, is wrapped in
            // a KDException carrying a localized message.
            throw new KDException(e, errorCode);
        } finally {
            // StopWatch.stop throws IllegalStateException when the watch is not running, so it is
            // stopped here only when an exception skipped the stop above.
            if (!stopWatch.isStopped()) {
                stopWatch.stop();
            }
        }
    }
}
