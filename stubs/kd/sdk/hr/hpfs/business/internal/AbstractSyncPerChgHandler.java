/* Stand-in for the HR platform's base handler that syncs a person change back to the bills. */
package kd.sdk.hr.hpfs.business.internal;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

public abstract class AbstractSyncPerChgHandler {

    /** @return the step code this handler records */
    public abstract PerChgStatusEnum getPerChgStatusEnum();

    /** @return whether sync adds SUCCESS to the bills holding this handler's code */
    public abstract boolean isSetSuccessStatus();

    public abstract void customBizSync(List<DynamicObject> bills, Object... args);

    public void sync(List<DynamicObject> bills, Object... args) {
        customBizSync(bills, args);
        if (isSetSuccessStatus()) {
            PerChgStatusUtils.tryUpdatePerChgStatusSuccess(bills,
                    Collections.singleton(getPerChgStatusEnum().getCode()));
        }
    }
}
