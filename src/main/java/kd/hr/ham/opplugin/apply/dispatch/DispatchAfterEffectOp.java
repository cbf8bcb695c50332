/*
 * Follow-up effect step for dispatch bills whose personnel-change sync has not yet fully
 * succeeded. It sorts the bills by their per-change status list and locks the unfinished ones.
 * Under the locks it runs a status-sync handler, tries to promote them to overall success, and
 * records a synresult per bill. The locks are always released in finally. The nested handler
 * decides each bill's dispatchstatus from the smallest-step outcome.
 */
package kd.hr.ham.opplugin.apply.dispatch;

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
import kd.hr.ham.common.dispatch.enums.DispatchStatusEnum;
import kd.hr.ham.common.dispatch.enums.SynResultEnum;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sdk.hr.hpfs.business.internal.AbstractSyncPerChgHandler;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgDLockUtils;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

/**
 * @Description 调动变动后续生效
 */
public final class DispatchAfterEffectOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(DispatchAfterEffectOp.class);

    /**
     * These two step codes are handed to tryUpdatePerChgStatusSuccess as the statuses that count
     * toward overall success.
     */
    private static final Set SUCCESS_PER_CHG_STATUS = Collections.unmodifiableSet(
            new HashSet(Arrays.asList(PerChgStatusEnum.SMALLEST_SUCCESS.getCode(),
                    PerChgStatusEnum.SYNC_STATUS_CHG_S.getCode())));

    /**
     * Only the four fields that this op and its handler read or write are requested.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {

        final List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("dispatchstatus");
        fieldKeys.add("perchgstatus");
        fieldKeys.add("synresult");
        fieldKeys.add("errmsg_tag");
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        LOGGER.info("DispatchAfterEffectOp beginOperationTransaction start");
        final DynamicObject[] dataEntities = args.getDataEntities();
        dataEntities[0].get("perchgstatus");
        final int length = dataEntities.length;

        // Both lists are sized for the whole batch, since at most every bill can land in them.
        final List<DynamicObject> statusUnSuccessBills = new ArrayList<>(length);
        final List<DynamicObject> unSuccessBills = new ArrayList<>(length);
        Arrays.stream(dataEntities).forEach(dataEntity -> {

            final List<String> perChgStatusList = PerChgStatusUtils.getStatus(dataEntity);
            // Bills already at SUCCESS are skipped entirely. A bill without SUCCESS goes to
            // unSuccessBills. If it also lacks SYNC_STATUS_CHG_S, it goes to statusUnSuccessBills
            // too, so a bill whose status sync already ran is not synced again. Example: a bill
            // with status list [SYNC_STATUS_CHG_S] lands only in unSuccessBills.
            if (!perChgStatusList.contains(PerChgStatusEnum.SUCCESS.getCode())) {

                unSuccessBills.add(dataEntity);
                if (!perChgStatusList.contains(PerChgStatusEnum.SYNC_STATUS_CHG_S.getCode())) {
                    statusUnSuccessBills.add(dataEntity);
                }
            }
        });

        // When every bill already succeeded there is nothing to lock or sync.
        if (CollectionUtils.isEmpty(unSuccessBills)) {
            LOGGER.warn("unSuccessBills is empty");
            return;
        }
        // Locks are taken per bill, and the map is keyed by the ids that were actually locked.
        final Map<Long, DLock> dLockMap = ChgDLockUtils.lock(unSuccessBills);
        if (dLockMap.isEmpty()) {
            LOGGER.warn("dLockMap is empty");
            // If no lock could be obtained, every unfinished bill gets synresult 2 and the op
            // stops without syncing.
            unSuccessBills.forEach(bill -> bill.set("synresult", "2"));
            return;
        }
        // Only bills whose id is in this key set are processed below; bills that failed to lock
        // keep their current synresult.
        final Set<Long> lockIds = dLockMap.keySet();
        LOGGER.info("lockIds:{}", lockIds);
        try {
            // 更新状态类信息
            new BizStatusSyncPerChgHandler().sync(ChgDLockUtils.getLockedBills(statusUnSuccessBills, lockIds));
            // The locked subset is recomputed from unSuccessBills, which can include bills skipped
            // by the status sync because they already had SYNC_STATUS_CHG_S.
            final List<DynamicObject> lockedBills = ChgDLockUtils.getLockedBills(unSuccessBills, lockIds);
            PerChgStatusUtils.tryUpdatePerChgStatusSuccess(lockedBills, SUCCESS_PER_CHG_STATUS);

            // Result is read back after the promotion attempt: SUCCESS in the status list gives
            // the success synresult, anything else the fail code.
            lockedBills.forEach(dataEntity -> {
                final List<String> chgStatus = PerChgStatusUtils.getStatus(dataEntity);
                if (chgStatus.contains(PerChgStatusEnum.SUCCESS.getCode())) {
                    dataEntity.set("synresult", SynResultEnum.SUCCESS_SYNCHRONIZE.getCode());
                } else {
                    dataEntity.set("synresult", SynResultEnum.FAIL_SYNCHRONIZE.getCode());
                }
            });

        } finally {
            // 解锁
            ChgDLockUtils.unlock(dLockMap);
        }
        // Reached only when at least one lock was obtained; the early returns skip this log line.
        LOGGER.info("DispatchAfterEffectOp beginOperationTransaction end");
    }

    /**
     * 调动业务数据同步处理器
     */
    private static class BizStatusSyncPerChgHandler extends AbstractSyncPerChgHandler {
        /**
         * The step code this handler stands for. customBizSync records it on a bill once the
         * smallest step has succeeded.
         */
        @Override
        public PerChgStatusEnum getPerChgStatusEnum() {
            return PerChgStatusEnum.SYNC_STATUS_CHG_S;
        }

        @Override
        public boolean isSetSuccessStatus() {
            // Returning false keeps the handler from setting overall success itself; the op
            // attempts that afterwards through tryUpdatePerChgStatusSuccess.
            return false;
        }

        @Override
        public void customBizSync(final List<DynamicObject> dataEntities, Object... objects) {
            dataEntities.forEach(dataEntity -> {
                // 如果人事异动变动成功，更新调动单的调动状态字段为生效调动
                // 如果人事异动变动失败，更新调动单的调动状态字段为审批中
                final List<String> chgStatus = PerChgStatusUtils.getStatus(dataEntity);
                // A bill with neither SMALLEST_SUCCESS nor SMALLEST_FAIL keeps its dispatchstatus
                // unchanged. Success is checked first, so it wins if both codes are present. The
                // true flag passed with SYNC_STATUS_CHG_S records that step as done.
                if (chgStatus.contains(PerChgStatusEnum.SMALLEST_SUCCESS.getCode())) {
                    dataEntity.set("dispatchstatus", DispatchStatusEnum.EFFECTED_DISPATCH.getCode());
                    PerChgStatusUtils.setStatusAndMsgByEnum(dataEntity, PerChgStatusEnum.SYNC_STATUS_CHG_S, true);
                } else if (chgStatus.contains(PerChgStatusEnum.SMALLEST_FAIL.getCode())) {
                    dataEntity.set("dispatchstatus", DispatchStatusEnum.APPROVING_DISPATCH.getCode());
                }
            });
        }
    }

}
