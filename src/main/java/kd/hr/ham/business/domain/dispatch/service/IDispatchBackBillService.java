/*
 * Service of the dispatch-back bill (ham_dispback): saves the bills, puts due ones into effect and
 * holds the rules that the back validators ask for.
 */
package kd.hr.ham.business.domain.dispatch.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 外派回迁单服务
 */
public interface IDispatchBackBillService {

    static IDispatchBackBillService getInstance() {
        return new DispatchBackBillServiceImpl();
    }

    void save(DynamicObject[] bills);

    /**
     * 到期的回迁单生效：保存后交给回迁生效服务；空数组不处理
     */
    void changeToBoId(DynamicObject[] bills);

    /**
     * @return 回迁日期为空、早于外派开始日期或晚于外派结束次日时的提示，否则为空
     */
    String backDateValidator(ExtendedDataEntity entity);

    /**
     * @return 任职 id -> 该任职待提交或审批中的其他回迁单编号
     */
    Map<Long, String> inProcessValidator(ExtendedDataEntity[] entities);

    /**
     * @return 任职 id -> 已通过未结束的结束外派单的结束日期（yyyy-MM-dd）
     */
    Map<Long, String> waitEffectValidator(ExtendedDataEntity[] entities);
}
