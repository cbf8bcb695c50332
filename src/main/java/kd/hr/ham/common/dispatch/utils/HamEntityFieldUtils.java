/*
 * Field helpers for the module's forms, read from the entity metadata.
 */
package kd.hr.ham.common.dispatch.utils;

import kd.bos.entity.EntityMetadataCache;

/**
 * 实体字段工具
 */
public final class HamEntityFieldUtils {

    private HamEntityFieldUtils() {
    }

    /**
     * @param form 表单标识
     * @return the form's field names, comma-separated, for a select
     */
    public static String getAllProperties(String form) {
        return String.join(",", EntityMetadataCache.getDataEntityType(form).getAllFields().keySet());
    }
}
