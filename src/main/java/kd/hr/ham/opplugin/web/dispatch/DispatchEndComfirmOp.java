/*
 * Ends dispatch for a set of employee position relations and puts the ending into effect at once.
 * After the two validators run, beforeExecuteOperationTransaction reads the end date and change
 * action, either per relation from a batch JSON variable or once from plain variables. It updates
 * any existing dispatch-end bills through saveEndDispatch and builds and saves new bills for
 * relations that have none. It then runs effect on the existing bills and submiteffect on the new
 * ones. DispatchCollector holds the state these steps share, including the bill-id to relation-id
 * map used to report nested results back on this operation.
 */
package kd.hr.ham.opplugin.web.dispatch;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.dispatch.helper.DispatchServiceHelper;
import kd.hr.ham.business.domain.dispatch.service.IDispatchEndService;
import kd.hr.ham.business.utils.OperationServiceUtils;
import kd.hr.ham.opplugin.validate.disenable.EndDispatchProcessValidator;
import kd.hr.ham.opplugin.validate.disenable.EndDispatchValidator;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hpfs.utils.RepositoryUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 外派-终止
 */
public final class DispatchEndComfirmOp extends AbstractOperationServicePlugIn {
  private static final Log LOG = LogFactory.getLog(DispatchEndComfirmOp.class);

  @Override
  public void onAddValidators(AddValidatorsEventArgs args) {
    // 校验是否可终止
    args.addValidator(new EndDispatchValidator());
    args.addValidator(new EndDispatchProcessValidator());
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
    LOG.info("DispatchEndComfirmOp.beforeExecuteOperationTransaction start");
    StopWatch stopWatch = new StopWatch();
    try {
      stopWatch.start();
      DynamicObject[] dataEntities = args.getDataEntities();
      // Each data entity's id is an employee position relation id; the same id is matched against
      // bb_po_tid on the dispatch-end bills.
      List<Long> empPosOrgRelIds = Arrays.stream(dataEntities).map(empPosRel -> empPosRel.getLong("id"))
          .collect(Collectors.toList());
      OperateOption option = getOption();
      DispatchCollector collector = new DispatchCollector(dataEntities.length);
      // 查询外派记录
      IDispatchEndService dispatchEndService = IDispatchEndService.getInstance();
      JSONObject returnData = new JSONObject();
      // 批量终止, 终止日期是动态设置的
      if (option.containsVariable("batchEndDispatch") && "1".equals(option.getVariableValue("batchEndDispatch"))) {
        String returnDataStr = option.getVariableValue("returnData", "");
        // returnData maps a relation id, held as a string key, to an object with enddate and
        // affactionId. Each key must parse as a long and each value must be a JSON object, or
        // parsing or the cast throws.
        returnData = JSONObject.parseObject(returnDataStr);
        for (Map.Entry<String, Object> entry : returnData.entrySet()) {
          JSONObject value = (JSONObject)entry.getValue();
          Long id = Long.parseLong(entry.getKey());
          String endDateStr = value.getString("enddate");
          Date endDate = DateUtils.stringToDate(endDateStr);
          String affactionIdStr = value.getString("affactionId");
          Long affactionId = HRStringUtils.isNotEmpty(affactionIdStr) ? Long.parseLong(affactionIdStr) : 0L;
          // Each relation is saved in its own call so that it gets its own end date and change
          // action.
          saveEndDispatch(Collections.singletonList(id), collector, dispatchEndService, endDate, affactionId);
        }
      } else {
        // 单个终止
        String endDateStr = option.getVariableValue("enddate", "");
        Date endDate = DateUtils.stringToDate(endDateStr);
        // 取录入的 操作id
        String affactionIdStr = option.getVariableValue("affactionId", "");
        Long affactionId = HRStringUtils.isNotEmpty(affactionIdStr) ? Long.parseLong(affactionIdStr) : 0L;
        JSONObject data = new JSONObject();
        data.put("enddate", endDateStr);
        data.put("affactionId", affactionIdStr);
        // Every relation id gets the same returnData entry, so each relation without an existing
        // bill gets a new one in the later loop. All relations share endDate and affactionId.
        for (Long id : empPosOrgRelIds) {
          returnData.put(id + "", data);
        }
        saveEndDispatch(empPosOrgRelIds, collector, dispatchEndService, endDate, affactionId);
      }
      List<DynamicObject> newBills = new ArrayList<>(dataEntities.length);
      // Copied into an effectively final variable because returnData is reassigned above and the
      // lambda below needs it.
      JSONObject finalReturnData = returnData;
      Arrays.stream(dataEntities)
          .filter(empPosOrgRelDy -> !collector.existIds.contains(empPosOrgRelDy.getLong("id")))
          .forEach(empPosOrgRelDy -> {
            Long empPosOrgRelId = empPosOrgRelDy.getLong("id");
            JSONObject value = finalReturnData.getJSONObject(empPosOrgRelId + "");
            if (value == null) {
              return;
            }
            String endDateStr = value.getString("enddate");
            Date endDate = DateUtils.stringToDate(endDateStr);
            // 取录入的 操作id
            String affactionIdStr = value.getString("affactionId");
            Long affactionId = HRStringUtils.isNotEmpty(affactionIdStr) ? Long.parseLong(affactionIdStr) : 0L;
            // 生成外派信息 BILL 当前生效
            DynamicObject affactionDy = RepositoryUtils.loadDynamicObject("hpfs_chgaction",
                new QFilter[] {new QFilter("id", "=", affactionId)});
            DynamicObject dispatchEndBill =
                DispatchServiceHelper.genDispatchEndBill(empPosOrgRelDy, affactionDy, endDate);
            newBills.add(dispatchEndBill);
            // The new bill's id is recorded against its relation so the submiteffect results can
            // be matched back to that relation.
            collector.billPkWithEmpPosRelIdMap.put(dispatchEndBill.getLong("id"), empPosOrgRelId);
          });
      // New bills are saved before any effect operation runs; an empty array is passed when every
      // relation already had a bill.
      dispatchEndService.save(newBills.toArray(new DynamicObject[0]));
      stopWatch.stop();
      LOG.info("DispatchEndComfirmOp.beforeExecuteOperationTransaction bill save cost: {} ms",
          stopWatch.getTime());
      // 外派当前生效， 执行生效操作
      OperateOption effectOption = OperateOption.create();
      effectOption.setVariableValue("ishasright", Boolean.TRUE.toString());
      effectOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
      // Existing bills, already updated and saved, only need effect, while new bills below go
      // through submiteffect. Each nested result is merged into this operation's result through
      // billPkWithEmpPosRelIdMap.
      if (!collector.existNowEffects.isEmpty()) {
        stopWatch.reset();
        stopWatch.start();
        OperationResult operationResult = OperationServiceUtils.localInvokeOperation(
            collector.existNowEffects.toArray(new DynamicObject[0]), "effect", effectOption);
        OperationServiceUtils.batchInvokeEntryOperationResultHandle(getOperationResult(), operationResult,
            collector.billPkWithEmpPosRelIdMap);
        stopWatch.stop();
        LOG.info("DispatchEndComfirmOp.beforeExecuteOperationTransaction effect cost: {} ms",
            stopWatch.getTime());
      }
      if (!newBills.isEmpty()) {
        stopWatch.reset();
        stopWatch.start();
        OperationResult operationResult = OperationServiceUtils.localInvokeOperation(newBills.toArray(new DynamicObject[0]),
            "submiteffect", effectOption);
        OperationServiceUtils.batchInvokeEntryOperationResultHandle(getOperationResult(), operationResult,
            collector.billPkWithEmpPosRelIdMap);
        stopWatch.stop();
        LOG.info("DispatchEndComfirmOp.beforeExecuteOperationTransaction submit effect cost: {} ms",
            stopWatch.getTime());
      }

    } catch (Exception e) {
      ErrorCode errorCode =
          new ErrorCode("", ResManager.loadKDString("监控启动异常。", "DispatchEndComfirmOp_0", "hr-ham-opplugin"));
      throw new KDException(e, errorCode, new Object[0]);
    } finally {
      // An exception between start and stop leaves the watch running, and calling stop() on a
      // stopped StopWatch throws, which is why the state is checked first.
      if (!stopWatch.isStopped()) {
        stopWatch.stop();
      }
    }
    LOG.info("DispatchEndComfirmOp.beforeExecuteOperationTransaction end");
  }



  private static class DispatchCollector {
    /** 已存在的外派结束单据，直接执行生效 */
    final List<DynamicObject> existNowEffects;
    /** 已存在外派记录的员工外派关系 */
    final Set<Long> existIds;
    /** 外派外派记录单据id 与 员工异动单据关系 */
    final Map<Long, Long> billPkWithEmpPosRelIdMap;

    /**
     * existNowEffects starts at a fixed capacity of 10 and the id map at 16; only existIds is
     * sized to the batch.
     */
    DispatchCollector(int capacity) {
      this.existNowEffects = new ArrayList<>(10);
      this.existIds = new HashSet<>(capacity);
      this.billPkWithEmpPosRelIdMap = Maps.newHashMapWithExpectedSize(16);
    }

  }

  /**
   * Loads the change action once, then loads every dispatch-end bill whose bb_po_tid is among the
   * given relations. It rewrites each bill's end date, effective date, last work date and change
   * action, then saves them in one call. An end date on the 10th gives an effective date of the
   * 11th, since the ending takes effect the day after the last dispatch day. If no bill exists, an
   * empty array is saved and the collector is left unchanged.
   */
  private void saveEndDispatch(List<Long> empPosOrgRelIds, DispatchCollector collector,
      IDispatchEndService dispatchEndService, Date endDate, Long affactionId) {
    DynamicObject affactionDy = RepositoryUtils.loadDynamicObject("hpfs_chgaction",
        new QFilter[] {new QFilter("id", "=", affactionId)});
    // 查询员工已存在的外派记录
    DynamicObject[] existBills = dispatchEndService.loadDynamicObjectArray(
        new QFilter[] {new QFilter("bb_po_tid", "in", empPosOrgRelIds)});
    Date effectDate = HRDateTimeUtils.addDay(endDate, 1L);
    for (DynamicObject existBill : existBills) {
      long empPosOrgRelId = existBill.getLong("bb_po_tid.id");
      // existIds tells the caller which relations must not get a new bill, and existNowEffects
      // lists the bills that go straight to effect.
      collector.existIds.add(empPosOrgRelId);
      existBill.set("bb_po_enddate", endDate);
      existBill.set("b_effectivedate", effectDate);
      // 最后工作日期 = 外派结束日期
      existBill.set("lastworkdate", endDate);
      existBill.set("affaction", affactionDy);
      collector.existNowEffects.add(existBill);
      collector.billPkWithEmpPosRelIdMap.put(existBill.getLong("id"), empPosOrgRelId);
    }
    dispatchEndService.save(existBills);
  }
}
