/*
 * Runs inside the operation transaction to finish the person-change sync for dispatch-back bills
 * and to record the result in synresult and backstatus. Bills whose change status already contains
 * SUCCESS are left alone. The rest go into unSuccessBills, and the subset that also lacks the
 * status-change step goes into statusUnSuccessBills. Distributed locks are taken on the
 * unsuccessful bills, and only the bills that got a lock are synced, re-checked and assigned a
 * result. The locks are released in a finally block. If no lock is obtained at all, every
 * unsuccessful bill is marked "2" and approving.
 */
package kd.hr.ham.opplugin.apply.back;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.orm.util.CollectionUtils;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.ham.common.dispatch.enums.SynResultEnum;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sdk.hr.hpfs.business.internal.AbstractSyncPerChgHandler;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgDLockUtils;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

public final class DispatchBackAfterEffectOp extends HRDataBaseOp {
    private static final Log LOGGER            = LogFactory.getLog(DispatchBackAfterEffectOp.class);
    /**
     * These are the two step codes, smallest success and status-change sync, passed to
     * tryUpdatePerChgStatusSuccess for the locked bills. The set is unmodifiable, so this shared
     * static cannot be altered at run time.
     */
    private static final Set SUCCESS_PER_CHG_STATUS = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList(PerChgStatusEnum.SMALLEST_SUCCESS.getCode(), PerChgStatusEnum.SYNC_STATUS_CHG_S.getCode())));

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Only these four fields are loaded, together with whatever the framework always loads.
        // Any other property read in beginOperationTransaction would not be populated.
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("backstatus");
        fieldKeys.add("perchgstatus");
        fieldKeys.add("synresult");
        // 业务事务所需字段
        fieldKeys.add("errmsg_tag");
    }

    /**
     * 业务事务：同步人员变动状态并更新回迁状态。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        LOGGER.info("DispatchBackAfterEffectOp beginOperationTransaction start");
        DynamicObject[] dataEntities = args.getDataEntities();
        int dataEntityLength = dataEntities.length;

        // An empty batch returns before any lock is requested.
        if (dataEntityLength == 0) {
            return;
        }
        // Both lists are sized to the batch, because at most every bill lands in each of them.
        List<DynamicObject> statusUnSuccessBills = new ArrayList<>(dataEntityLength);
        List<DynamicObject> unSuccessBills = new ArrayList<>(dataEntityLength);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            List<String> perChgStatusList = PerChgStatusUtils.getStatus(dataEntity);
            // 整体异动状态成功，不做处理
            if (!perChgStatusList.contains(PerChgStatusEnum.SUCCESS.getCode())) {
                unSuccessBills.add(dataEntity);
                // A bill that already has the status-change step skips the handler sync but still
                // goes through the success update. For example, a bill with [SMALLEST_SUCCESS,
                // SYNC_STATUS_CHG_S] is in unSuccessBills only.
                if (!perChgStatusList.contains(PerChgStatusEnum.SYNC_STATUS_CHG_S.getCode())) {
                    statusUnSuccessBills.add(dataEntity);
                }
            }
        });

        if (CollectionUtils.isEmpty(unSuccessBills)) {
            LOGGER.warn("unSuccessBills is empty");
        }else{
            // The returned map is keyed by bill id. Its key set is later used to keep only the
            // bills whose lock was actually obtained.
            Map<Long, DLock> dLockMap = ChgDLockUtils.lock(unSuccessBills);
            // An empty map means no bill could be locked. All unsuccessful bills are then left
            // pending with synresult "2" and backstatus approving.
            if (dLockMap.isEmpty()) {
                LOGGER.warn("dLockMap is empty");
                unSuccessBills.forEach(bill -> {
                    bill.set("synresult", "2");
                    bill.set("backstatus", DispatchBackStatusEnum.APPROVING.getCode());
                });
            } else{
                // Bills whose lock was not obtained are filtered out of both lists below and keep
                // the values they were loaded with.
                Set<Long> lockIds = dLockMap.keySet();
                LOGGER.info("lockIds:{}",lockIds);
                // The try/finally releases every acquired lock even when the sync or the status
                // update throws.
                try{
                    // The status-change sync runs before tryUpdatePerChgStatusSuccess, so a step
                    // it adds is already on the bill when success is evaluated.
                    new BizStatusSyncPerChgHandler().sync(ChgDLockUtils.getLockedBills(statusUnSuccessBills, lockIds));
                    List<DynamicObject> lockedBills = ChgDLockUtils.getLockedBills(unSuccessBills, lockIds);
                    PerChgStatusUtils.tryUpdatePerChgStatusSuccess(lockedBills, SUCCESS_PER_CHG_STATUS);
                    // The result is decided from the status as it stands after the update. SUCCESS
                    // gives a synchronized result and a passed back status; anything else gives a
                    // failed sync and an approving back status.
                    lockedBills.forEach(dataEntity -> {
                        List<String> chgStatus = PerChgStatusUtils.getStatus(dataEntity);
                        if (chgStatus.contains(PerChgStatusEnum.SUCCESS.getCode())) {
                            dataEntity.set("synresult", SynResultEnum.SUCCESS_SYNCHRONIZE.getCode());
                            dataEntity.set("backstatus", DispatchBackStatusEnum.PASS.getCode());
                        }else{
                            dataEntity.set("synresult", SynResultEnum.FAIL_SYNCHRONIZE.getCode());
                            dataEntity.set("backstatus", DispatchBackStatusEnum.APPROVING.getCode());
                        }
                    });
                } finally{
                    //释放锁
                    ChgDLockUtils.unlock(dLockMap);
                }
                LOGGER.info("DispatchAfterEffectOp beginOperationTransaction end");
            }
        }
        LOGGER.info("DispatchAfterEffectOp beginOperationTransaction end");
    }

    /**
     * Sync handler for the status-change step, used only on the locked bills that still lack that
     * step.
     */
    private static class BizStatusSyncPerChgHandler extends AbstractSyncPerChgHandler {

        @Override
        public PerChgStatusEnum getPerChgStatusEnum() {
            // This is the step code the handler reports to AbstractSyncPerChgHandler.
            return PerChgStatusEnum.SYNC_STATUS_CHG_S;
        }

        @Override
        public boolean isSetSuccessStatus() {
            // Returns false here. The overall success step is instead attempted by the
            // tryUpdatePerChgStatusSuccess call in beginOperationTransaction.
            return false;
        }

        @Override
        public void customBizSync(List<DynamicObject> dataEntities, Object... objects) {
            dataEntities.forEach(dataEntity -> {
                List<String> chgStatus = PerChgStatusUtils.getStatus(dataEntity);
                // Only bills that already reached SMALLEST_SUCCESS get SYNC_STATUS_CHG_S marked.
                // The others stay unchanged and end with a failed sync unless their status already
                // holds SUCCESS.
                if (chgStatus.contains(PerChgStatusEnum.SMALLEST_SUCCESS.getCode())) {
                    PerChgStatusUtils.setStatusAndMsgByEnum(dataEntity,PerChgStatusEnum.SYNC_STATUS_CHG_S, true);
                }
            });
        }
    }
}
