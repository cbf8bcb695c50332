/*
 * The effect hand-over of DispatchEffectService for dispatch information change bills
 * (ham_dispatchinfochg).
 */
package kd.hr.ham.business.infrascture.client.service;

/**
 * 外派信息变更生效服务
 */
public class DispatchChangeEffectService extends DispatchEffectService {

    public static DispatchChangeEffectService getInstance() {
        return new DispatchChangeEffectService();
    }
}
