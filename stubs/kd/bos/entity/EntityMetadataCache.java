/*
 * Stand-in for the platform's metadata cache: reads the form metadata from
 * metadata/<form>.properties on the class path. A form without a metadata file (the outside data
 * hrpi_*, haos_*, hpfs_*) is a plain type with no declared fields.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String form) {
        MainEntityType type = TYPES.get(form);
        if (type == null) {
            type = read(form);
            TYPES.put(form, type);
        }
        return type;
    }

    private static MainEntityType read(String form) {
        Properties metadata = new Properties();
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + form + ".properties")) {
            if (in == null) {
                return new MainEntityType(form, form, Collections.emptyList(), metadata);
            }
            metadata.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String table = metadata.getProperty("table", form);
        String fields = table.equals(form) ? metadata.getProperty("fields")
            : getDataEntityType(table).getAllFields().keySet().stream().reduce((a, b) -> a + "," + b).orElse("");
        return new MainEntityType(form, table, MainEntityType.split(fields), metadata);
    }
}
