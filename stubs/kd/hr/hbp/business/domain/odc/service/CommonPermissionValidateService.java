/*
 * Stand-in for the HR platform's organisation permission service: the signed-in user may act on
 * every organisation, so no bill gets a message.
 */
package kd.hr.hbp.business.domain.odc.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonPermissionValidateService {

    public CommonPermissionValidateService(List<DynamicObject> bills, String form) {
    }

    /**
     * @return the permission error of the bill; always "" here
     */
    public String validate(DynamicObject bill) {
        return "";
    }
}
