/*
 * Checks required fields on dispatch bills, choosing which checks run from the page key and the
 * disoutinorder value. Each failed check logs the bill and field and adds its own error, so one
 * bill can collect several messages. On the dispatch-out page, order 1 checks nothing and any
 * other order checks dispatch type and change reason. On other pages, order 1 runs the date, type,
 * reason, country, department, employee group and position checks plus the workplace check. Other
 * orders run that same set and then the country/department/group and position checks again.
 */
package kd.hr.ham.opplugin.validate.disenable;

import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.common.dispatch.enums.DispatchOrderEnum;
import kd.hr.ham.common.dispatch.enums.DispatchPageTypeEnum;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 外派申请单必录字段校验
 */
public class DispatchApplyDateValidator extends HRDataBaseValidator {
    private static final Log LOGGER = LogFactory.getLog(DispatchApplyDateValidator.class);

    @Override
    public void validate() {
        LOGGER.info("start DispatchApplyDateValidator validate");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String order = dataEntity.getString("disoutinorder");
            String formId;
            OperateOption option = this.getOption();
            // The page key comes from the id option variable when present and falls back to
            // entitynumber. It is then compared with the dispatch-out page key.
            if (option.containsVariable("id")) {
                formId = option.getVariableValue("id");
            } else {
                formId = option.getVariableValue("entitynumber");
            }
            if (DispatchPageTypeEnum.DISPATCH_OUT.getPageKey().equals(formId)) {
                // Order is compared with the in-first order, and any other value takes the else
                // branch.
                if (HRStringUtils.equals(order, DispatchOrderEnum.IN_2_OUT.getOrder())) {
                    LOGGER.info("form_out_order_1");
                } else {
                    LOGGER.info("form_out_order_2");
                    // 外派申请单校验
                    validateRsnAndType(extendedDataEntity);
                }
            } else if (HRStringUtils.equals(order, DispatchOrderEnum.IN_2_OUT.getOrder())) {
                LOGGER.info("form_in_order_1");
                // 外事申请单1-必录字段校验
                inToOutInValidate(extendedDataEntity, dataEntity);
                baseMustInpValidate("ba_po_workplace", extendedDataEntity,
                    ResManager.loadKDString("请按要求填写“常驻工作地”。", "DispatchApplyDateValidator_0",
                        "hr-ham-opplugin", new Object[0]));

            } else {
                LOGGER.info("form_in_order_2");
                inToOutInValidate(extendedDataEntity, dataEntity);
                // 外事申请单2-必录字段校验
                baseMustInpValidate("ba_po_workplace", extendedDataEntity,
                    ResManager.loadKDString("请按要求填写“常驻工作地”。", "DispatchApplyDateValidator_0",
                        "hr-ham-opplugin", new Object[0]));
                validateCountryCompanyDept(extendedDataEntity);
                validatePosAndStdPos(extendedDataEntity, dataEntity);
            }
            LOGGER.info("end DispatchApplyDateValidator validate");
        }
    }

    /**
     * 外事申请单
     */
    private void inToOutInValidate(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // 外派开始日期
        dateValidateAddTip(dataEntity, "startdate", extendedDataEntity,
            ResManager.loadKDString("请按要求填写“外派开始日期”。", "DispatchApplyDateValidator_5",
                "hr-ham-opplugin", new Object[0]));

        // 计划外派结束日期
        dateValidateAddTip(dataEntity, "enddate", extendedDataEntity,
            ResManager.loadKDString("请按要求填写“计划外派结束日期”。", "DispatchApplyDateValidator_6",
                "hr-ham-opplugin", new Object[0]));

        // 外派类型、变动原因
        validateRsnAndType(extendedDataEntity);

        // 国家或地区、部门、人事人员组
        validateCountryCompanyDept(extendedDataEntity);

        // 岗位、职位
        validatePosAndStdPos(extendedDataEntity, dataEntity);

    }

    /**
     * Passes when at least one of position and job is filled. Only when both are empty is the
     * error added.
     */
    private void validatePosAndStdPos(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // 岗位、职位
        DynamicObject positionIn = dataEntity.getDynamicObject("ba_po_position");
        DynamicObject jobIn = dataEntity.getDynamicObject("ba_po_job");
        if (HRObjectUtils.isEmpty(positionIn) && HRObjectUtils.isEmpty(jobIn)) {
            String tip = ResManager.loadKDString("“岗位”和“职位”不能同时为空，请至少填写一个。", "DispatchApplyDateValidator_20",
                "hr-ham-opplugin", new Object[0]);
            addErrorMessage(extendedDataEntity, tip);
        }
    }

    /**
     * The three fields are checked independently, so one bill can receive up to three messages
     * here.
     */
    private void validateCountryCompanyDept(ExtendedDataEntity extendedDataEntity) {
        // 国家或地区
        baseMustInpValidate("ba_a_country", extendedDataEntity,
            ResManager.loadKDString("请按要求填写“国家或地区”。", "DispatchApplyDateValidator_12",
                "hr-ham-opplugin", new Object[0]));

        // 部门
        baseMustInpValidate("ba_po_adminorg", extendedDataEntity,
            ResManager.loadKDString("请按要求填写“部门”。", "DispatchApplyDateValidator_14",
                "hr-ham-opplugin", new Object[0]));

        // 人事人员组
        baseMustInpValidate("ba_a_empgroup", extendedDataEntity,
            ResManager.loadKDString("请按要求填写“人事人员组”。", "DispatchApplyDateValidator_17",
                "hr-ham-opplugin", new Object[0]));
    }

    /**
     * Dispatch type and change reason are checked separately, and each can add its own message.
     */
    private void validateRsnAndType(ExtendedDataEntity extendedDataEntity) {

        // 外派类型
        baseMustInpValidate("disptype", extendedDataEntity,
            ResManager.loadKDString("请按要求填写“外派类型”。", "DispatchApplyDateValidator_7",
                "hr-ham-opplugin", new Object[0]));

        // 变动原因
        baseMustInpValidate("chgreason", extendedDataEntity,
            ResManager.loadKDString("请按要求填写“变动原因”。", "DispatchApplyDateValidator_8",
                "hr-ham-opplugin", new Object[0]));
    }

    /**
     * A base data field counts as missing when HRObjectUtils.isEmpty is true for the referenced
     * object.
     */
    private void baseMustInpValidate(String fieldKey, ExtendedDataEntity extendedEntity, String tip) {
        DynamicObject dataEntity = extendedEntity.getDataEntity();
        DynamicObject dynamicObject = dataEntity.getDynamicObject(fieldKey);
        if (HRObjectUtils.isEmpty(dynamicObject)) {
            logValidateError(dataEntity,fieldKey);
            addErrorMessage(extendedEntity, tip);
        }
    }

    /**
     * 校验必录日期字段
     */
    private void dateValidateAddTip(DynamicObject dataEntity, String key, ExtendedDataEntity extendedDataEntity,
        String tip) {
        // Date fields are checked only for null, unlike base data fields, which go through
        // HRObjectUtils.isEmpty.
        Object dateObj = dataEntity.get(key);
        if (Objects.isNull(dateObj)) {
            logValidateError(dataEntity,key);
            addErrorMessage(extendedDataEntity, tip);
        }
    }

    private void logValidateError(DynamicObject dataEntity,String key){
        // Writes one info line per failed check, with the primary key, billno and the key of the
        // failing field.
        LOGGER.info("ham_DispatchApplyDateValidator_id:{}_number:{}_nullField:{}",dataEntity.getPkValue(),dataEntity.getString("billno"),key);
    }

}
