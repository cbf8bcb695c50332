/*
 * The effect hand-over of DispatchEffectService for dispatch-back bills (ham_dispback).
 */
package kd.hr.ham.business.infrascture.client.service;

/**
 * 外派回迁生效服务
 */
public class DispatchBackEffectService extends DispatchEffectService {

    public static DispatchBackEffectService getInstance() {
        return new DispatchBackEffectService();
    }
}
