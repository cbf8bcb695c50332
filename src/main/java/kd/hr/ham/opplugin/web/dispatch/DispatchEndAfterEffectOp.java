/*
 * Finishes dispatch-end bills inside the operation transaction by moving each one through its
 * change-status steps. beginOperationTransaction sorts the bills by their status list and takes
 * distributed locks on those not yet at SUCCESS. It then lets the nested handler copy the actual
 * end date onto the matching dispatch bills, tries to promote each locked bill to SUCCESS and
 * marks promoted bills as ended. Only bills whose lock was obtained are touched, and the locks are
 * always released in finally.
 */
package kd.hr.ham.opplugin.web.dispatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBillService;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sdk.hr.hpfs.business.internal.AbstractSyncPerChgHandler;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgDLockUtils;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

/**
 * 外派 结束 生效后的 动作
 */
public final class DispatchEndAfterEffectOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(DispatchEndAfterEffectOp.class);

    /**
     * 单据成功状态
     */
    private static final Set<String> SUCCESS_PER_CHG_STATUS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                    PerChgStatusEnum.SMALLEST_SUCCESS.getCode(),
                    PerChgStatusEnum.SYNC_STATUS_CHG_S.getCode()
            )
    ));

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // The handler reads bb_po_tid.id and bb_po_enddate and the final step writes isend;
        // perchgstatus and errmsg_tag are loaded along with them.
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("bb_po_tid.id");
        fieldKeys.add("isend");
        fieldKeys.add("perchgstatus");
        fieldKeys.add("bb_po_enddate");
        fieldKeys.add("errmsg_tag");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        LOGGER.info("DispatchEndAfterEffectOp beginOperationTransaction start");
        DynamicObject[] dataEntities = args.getDataEntities();
        int length = dataEntities.length;
        if (length == 0) {
            return;
        }
        //业务状态待处理 List
        List<DynamicObject> statusUnSuccessBills = new ArrayList<>(length);
        //状态 处理成功失败 中的单据解锁
        List<DynamicObject> unSuccessBills = new ArrayList<>(length);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            List<String> perChgStatusList = PerChgStatusUtils.getStatus(dataEntity);
            // Bills already at SUCCESS go into neither list, so this method never locks or changes
            // them.
            if (perChgStatusList.contains(PerChgStatusEnum.SUCCESS.getCode())) {
                return;
            }
            unSuccessBills.add(dataEntity);
            // A bill lacking SYNC_STATUS_CHG_S goes into both lists. A bill that already has it
            // goes only into unSuccessBills, so its end date is not copied again, but its
            // promotion to SUCCESS is still tried.
            if (!perChgStatusList.contains(PerChgStatusEnum.SYNC_STATUS_CHG_S.getCode())) {
                statusUnSuccessBills.add(dataEntity);
            }
        });
        if (CollectionUtils.isEmpty(unSuccessBills)) {
            LOGGER.warn("unSuccessBills is empty");
            return;
        }
        //加锁
        Map<Long, DLock> dLockMap = ChgDLockUtils.lock(unSuccessBills);
        // If no lock could be taken, nothing is changed and every bill keeps its current status.
        if (dLockMap.isEmpty()) {
            LOGGER.warn("dLockMap is empty");
            return;
        }
        Set<Long> lockIds = dLockMap.keySet();
        LOGGER.info("lockIds:{}", lockIds);
        try {
            //获取已加锁 的对象 不包含其他状态
            List<DynamicObject> lockedBills = ChgDLockUtils.getLockedBills(unSuccessBills, lockIds);
            //处理业务状态
            new BizStatusSyncPerChgHandler().sync(ChgDLockUtils.getLockedBills(statusUnSuccessBills, lockIds), new Object[]{});
            //处理成功
            PerChgStatusUtils.tryUpdatePerChgStatusSuccess(lockedBills, SUCCESS_PER_CHG_STATUS);
            // isend is set only when the status list read after the promotion attempt contains
            // SUCCESS. For example, a bill at SMALLEST_SUCCESS that the handler marked and that
            // was then promoted ends with isend true; a bill left short of SUCCESS keeps its old
            // isend.
            lockedBills.forEach(dataEntity -> {
                List<String> chgStatus = PerChgStatusUtils.getStatus(dataEntity);
                if (chgStatus.contains(PerChgStatusEnum.SUCCESS.getCode())) {
                    //最近状态ok 则设置结束
                    dataEntity.set("isend", Boolean.TRUE);
                }
            });
        } finally {
            //释放锁
            ChgDLockUtils.unlock(dLockMap);
        }
        LOGGER.info("DispatchEndAfterEffectOp beginOperationTransaction end");
    }

    /**
     * 外派同步业务状态 - 设置业务状态
     */
    private static class BizStatusSyncPerChgHandler extends AbstractSyncPerChgHandler {

        /**
         * Names SYNC_STATUS_CHG_S as the status this handler stands for when
         * AbstractSyncPerChgHandler runs it.
         */
        public PerChgStatusEnum getPerChgStatusEnum() {
            return PerChgStatusEnum.SYNC_STATUS_CHG_S;
        }

        /**
         * Returns false to the base handler; the only status this class sets itself is
         * SYNC_STATUS_CHG_S, per bill, in customBizSync.
         */
        public boolean isSetSuccessStatus() {
            return false;
        }

        public void customBizSync(List<DynamicObject> dataEntities, Object... objects) {
            Map<Long, DynamicObject> effectEmpPosOrgRelIdMap = new HashMap<>(dataEntities.size());
            dataEntities.forEach(dataEntity -> {
                List<String> chgStatus = PerChgStatusUtils.getStatus(dataEntity);
                // Only bills carrying SMALLEST_SUCCESS are marked and queued; the others pass
                // through unchanged. If two bills share a bb_po_tid.id, the later one's end date
                // wins in the map.
                if (chgStatus.contains(PerChgStatusEnum.SMALLEST_SUCCESS.getCode())) {
                    //生效成功的才处理更新dispatch
                    long empPosOrgRelId = dataEntity.getLong("bb_po_tid.id");
                    effectEmpPosOrgRelIdMap.put(empPosOrgRelId, dataEntity);
                    PerChgStatusUtils.setStatusAndMsgByEnum(dataEntity, PerChgStatusEnum.SYNC_STATUS_CHG_S, true);
                }
            });
            //更新dispatch bil 将实际结束日期填入外派单中
            if (!effectEmpPosOrgRelIdMap.isEmpty()) {
                // Dispatch bills are matched through the same employee position relation id. Only
                // bb_po_tid.id and enddate are loaded, because nothing else is changed before the
                // save.
                DynamicObject[] dispatchBills =
                        IDispatchBillService.getInstance().query("bb_po_tid.id,enddate",
                                new QFilter[]{new QFilter("bb_po_tid.id", "in", effectEmpPosOrgRelIdMap.keySet())},
                                null);
                for (DynamicObject dispatchBill : dispatchBills) {
                    DynamicObject dispatchEndBill =
                            effectEmpPosOrgRelIdMap.get(dispatchBill.getLong("bb_po_tid.id"));
                    Date dispatchEndDate = dispatchEndBill.getDate("bb_po_enddate");
                    dispatchBill.set("enddate", dispatchEndDate);
                }
                IDispatchBillService.getInstance().save(dispatchBills);
            }
        }
    }


}
