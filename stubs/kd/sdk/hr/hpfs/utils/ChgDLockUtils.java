/* Stand-in for the HR platform's person-change bill locks: one DLock a bill id. */
package kd.sdk.hr.hpfs.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;

public final class ChgDLockUtils {

    private ChgDLockUtils() {
    }

    /** @return by bill id, the locks obtained; a bill whose lock is held elsewhere is left out */
    public static Map<Long, DLock> lock(List<DynamicObject> bills) {
        Map<Long, DLock> locks = new HashMap<>();
        for (DynamicObject bill : bills) {
            long id = bill.getLong("id");
            DLock lock = DLock.create("hpfs_chg_" + id);
            if (lock.tryLock()) {
                locks.put(id, lock);
            }
        }
        return locks;
    }

    /** @return the bills whose id is among the locked ids */
    public static List<DynamicObject> getLockedBills(List<DynamicObject> bills, Set<Long> ids) {
        return bills.stream().filter(bill -> ids.contains(bill.getLong("id"))).collect(Collectors.toList());
    }

    public static void unlock(Map<Long, DLock> locks) {
        locks.values().forEach(DLock::unlock);
    }
}
