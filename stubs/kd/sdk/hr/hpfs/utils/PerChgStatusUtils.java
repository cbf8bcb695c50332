/* Stand-in for the HR platform's person-change status helper: the codes comma-separated in perchgstatus. */
package kd.sdk.hr.hpfs.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;

public final class PerChgStatusUtils {

    private PerChgStatusUtils() {
    }

    /** @return the codes held in the bill's perchgstatus; empty when blank */
    public static List<String> getStatus(DynamicObject bill) {
        String codes = bill.getString("perchgstatus");
        return StringUtils.isBlank(codes) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(codes.split(",")));
    }

    /** Adds the status's code to the bill's perchgstatus once (the callers pass success true). */
    public static void setStatusAndMsgByEnum(DynamicObject bill, PerChgStatusEnum status, boolean success) {
        List<String> codes = getStatus(bill);
        if (!codes.contains(status.getCode())) {
            codes.add(status.getCode());
            bill.set("perchgstatus", String.join(",", codes));
        }
    }

    /** Adds SUCCESS to each bill holding all the codes. */
    public static void tryUpdatePerChgStatusSuccess(List<DynamicObject> bills, Set<?> codes) {
        bills.stream().filter(bill -> getStatus(bill).containsAll(codes))
                .forEach(bill -> setStatusAndMsgByEnum(bill, PerChgStatusEnum.SUCCESS, true));
    }
}
