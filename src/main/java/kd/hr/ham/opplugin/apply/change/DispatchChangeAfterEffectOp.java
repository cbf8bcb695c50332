/*
 * After a ham_dispatchinfochg bill takes effect, this operation syncs its person-change status and
 * records the outcome in synresult. Bills whose perchgstatus lacks the success code are collected,
 * and those that also lack the status-change-synced code form a narrower list. The unsuccessful
 * bills are locked with distributed locks. The locked part of the narrower list goes through
 * BizStatusSyncPerChgHandler, then tryUpdatePerChgStatusSuccess runs on all locked bills with the
 * codes in SUCCESS_PER_CHG_STATUS. synresult is set from the resulting status, and the locks are
 * released in a finally block.
 */
package kd.hr.ham.opplugin.apply.change;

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
import kd.hr.ham.common.dispatch.enums.SynResultEnum;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sdk.hr.hpfs.business.internal.AbstractSyncPerChgHandler;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgDLockUtils;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

/**
 * ham_dispatchinfochg:生效后同步异动状态操作
 **/
public final class DispatchChangeAfterEffectOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(DispatchChangeAfterEffectOp.class);
    /**
     * Code set handed to tryUpdatePerChgStatusSuccess: the smallest-success code and the
     * status-change-synced code that BizStatusSyncPerChgHandler writes.
     */
    private static final Set SUCCESS_PER_CHG_STATUS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(PerChgStatusEnum.SMALLEST_SUCCESS.getCode(),
                    PerChgStatusEnum.SYNC_STATUS_CHG_S.getCode()
            )));

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        // perchgstatus is read to sort the bills and synresult is written with the outcome; these
        // three are the only fields this operation loads.
        fieldKeys.add("perchgstatus");
        fieldKeys.add("synresult");
        fieldKeys.add("errmsg_tag");
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        LOGGER.info("DispatchChangeAfterEffectOp beginOperationTransaction start");
        DynamicObject[] dataEntities = args.getDataEntities();
        dataEntities[0].get("perchgstatus");
        int length = dataEntities.length;
        List<DynamicObject> statusUnSuccessBills = new ArrayList<>(length);
        List<DynamicObject> unSuccessBills = new ArrayList<>(length);

        // Example: a bill whose status list holds SYNC_STATUS_CHG_S but not SUCCESS joins only
        // unSuccessBills, so it skips the handler but is still locked and re-checked. A bill
        // holding neither code joins both lists. A bill holding SUCCESS is left out entirely.
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            List<String> perChgStatusList = PerChgStatusUtils.getStatus(dataEntity);
            if (!perChgStatusList.contains(PerChgStatusEnum.SUCCESS.getCode())) {
                unSuccessBills.add(dataEntity);
                if (!perChgStatusList.contains(PerChgStatusEnum.SYNC_STATUS_CHG_S.getCode())) {
                    statusUnSuccessBills.add(dataEntity);
                }
            }
        });
        if (CollectionUtils.isEmpty(unSuccessBills)) {
            LOGGER.warn("unSuccessBills is empty");
        } else {
            // The returned map is keyed by the ids that were actually locked; every later step
            // filters bills by these keys.
            Map<Long, DLock> dLockMap = ChgDLockUtils.lock(unSuccessBills);
            if (dLockMap.isEmpty()) {
                LOGGER.warn("dLockMap is empty");
                // When no lock is obtained, every unsuccessful bill gets synresult "2", and
                // neither the handler nor the status update runs.
                unSuccessBills.forEach(bill -> bill.set("synresult", "2"));
            } else {
                Set<Long> lockIds = dLockMap.keySet();
                LOGGER.info("lockIds:{}", lockIds);
                try {
                    new BizStatusSyncPerChgHandler()
                            .sync(ChgDLockUtils.getLockedBills(statusUnSuccessBills, lockIds), new Object[0]);
                    List<DynamicObject> lockedBills = ChgDLockUtils.getLockedBills(unSuccessBills, lockIds);
                    PerChgStatusUtils.tryUpdatePerChgStatusSuccess(lockedBills, SUCCESS_PER_CHG_STATUS);
                    // synresult follows the status after the update attempt: the success code when
                    // the list now contains SUCCESS, otherwise the fail code.
                    lockedBills.forEach(dataEntity -> {
                        List<String> chgStatus = PerChgStatusUtils.getStatus(dataEntity);
                        if (chgStatus.contains(PerChgStatusEnum.SUCCESS.getCode())) {
                            dataEntity.set("synresult", SynResultEnum.SUCCESS_SYNCHRONIZE.getCode());
                        } else {
                            dataEntity.set("synresult", SynResultEnum.FAIL_SYNCHRONIZE.getCode());
                        }
                    });
                } finally {
                    // Releasing in finally means the locks are not kept if the sync or the status
                    // update throws.
                    ChgDLockUtils.unlock(dLockMap);
                }
                LOGGER.info("DispatchChangeAfterEffectOp beginOperationTransaction end");
            }
        }
        LOGGER.info("DispatchChangeAfterEffectOp beginOperationTransaction end");
    }

    /**
     * Handler for the status-change step. It reports SYNC_STATUS_CHG_S as its status and returns
     * false from isSetSuccessStatus. In customBizSync it sets SYNC_STATUS_CHG_S, with true as the
     * third argument, on each bill that already carries SMALLEST_SUCCESS. Bills without that code
     * are left unchanged, and success itself is decided afterwards by
     * tryUpdatePerChgStatusSuccess.
     */
    private static class BizStatusSyncPerChgHandler extends AbstractSyncPerChgHandler {

        public PerChgStatusEnum getPerChgStatusEnum() {
            return PerChgStatusEnum.SYNC_STATUS_CHG_S;
        }

        public boolean isSetSuccessStatus() {
            return false;
        }

        public void customBizSync(List<DynamicObject> dataEntities, Object... objects) {
            dataEntities.forEach(dataEntity -> {
                List<String> chgStatus = PerChgStatusUtils.getStatus(dataEntity);
                if (chgStatus.contains(PerChgStatusEnum.SMALLEST_SUCCESS.getCode())) {
                    PerChgStatusUtils.setStatusAndMsgByEnum(dataEntity, PerChgStatusEnum.SYNC_STATUS_CHG_S, true);
                }
            });
        }
    }
}
