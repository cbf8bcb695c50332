/*
 * Service of the dispatch bill (ham_dispatch): reads and saves the bills, fills their organisations,
 * commits the applications and holds the rules that the dispatch validators ask for.
 */
package kd.hr.ham.business.domain.dispatch.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;

/**
 * 外派单服务
 */
public interface IDispatchBillService {

    static IDispatchBillService getInstance() {
        return new DispatchBillServiceImpl();
    }

    DynamicObject queryOne(String select, Object pk);

    DynamicObject[] query(String select, QFilter[] filters);

    /**
     * @param orderBy 排序，可为空
     */
    DynamicObject[] query(String select, QFilter[] filters, String orderBy);

    void save(DynamicObject bill);

    void save(DynamicObject[] bills);

    /**
     * 主组织取调入行政组织所属公司；无调入组织时不变
     */
    void setBMainOrg(DynamicObject bill);

    /**
     * 调出公司取调出行政组织所属公司
     */
    void setDispatchOutOrg(DynamicObject[] bills);

    /**
     * 提交申请：单据提交、外派审批中，提交的一方审批中，并保存
     */
    void batchCommitDispatchApply(DynamicObject[] bills);

    /**
     * @return 行政组织 boid -> 负责人 id；无负责人的组织无条目
     */
    Map<Long, List<Long>> getOrgChargersMap(List<Long> adminOrgIds);

    /**
     * @return 人员当前主任职与单据调入组织及岗位（无岗位时职位）相同时的提示，否则为空
     */
    String empPosOrgRelValidate(Map<Long, List<DynamicObject>> empPosOrgRelsByEmployee, ExtendedDataEntity entity);

    /**
     * @return 岗位所属职位与单据职位不一致时的提示，否则为空
     */
    String validatePosAndStdPos(ExtendedDataEntity entity, DynamicObject bill);

    /**
     * @return 人员 id -> 该人员流转中的其他外派单编号
     */
    Map<Long, List<String>> validateDispatchInTransit(ExtendedDataEntity[] entities, boolean addNew);

    /**
     * @return 开始日期为空或早于当前任职开始日期时的提示，否则为空
     */
    String validateStartDate(ExtendedDataEntity entity, String type, String operateKey);
}
