/* Stand-in for the HR platform's person-change record helper: the hpfs_chgrecord rows in the store. */
package kd.sdk.hr.hpfs.utils;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ChgRecordOpHelper {

    private ChgRecordOpHelper() {
    }

    /** @return the person-change records by id */
    public static Map<Long, DynamicObject> getChgRecords() {
        return Arrays.stream(BusinessDataServiceHelper.load("hpfs_chgrecord", "", new QFilter[0]))
                .collect(Collectors.toMap(record -> record.getLong("id"), record -> record));
    }
}
