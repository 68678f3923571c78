/*
 * Part of the host platform's stand-in, not a class of the platform: the entity store behind
 * BusinessDataServiceHelper, QueryServiceHelper and SaveServiceHelper. Records are kept by entity
 * name and the string form of their "id". The store is loaded from the JSON file that the system
 * property "pmpd.data" names, {"entity": [ {record}, ... ]}, and written back to it on every save;
 * with no file set it stays in memory. Loads hand out copies.
 */
package kd.bos.dataentity.entity;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public final class EntityStore {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, DeserializationFeature.USE_LONG_FOR_INTS)
            .enable(SerializationFeature.INDENT_OUTPUT)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);
    private static final TypeReference<Map<String, List<Map<String, Object>>>> FILE_TYPE =
            new TypeReference<Map<String, List<Map<String, Object>>>>() { };
    private static final TypeReference<Map<String, Object>> RECORD_TYPE = new TypeReference<Map<String, Object>>() { };

    /** entity name, then the id's string form, then the record as plain JSON values */
    private static Map<String, Map<String, Map<String, Object>>> data;

    private EntityStore() {
    }

    /** Copies of the entity's records that the filter accepts. */
    public static synchronized List<DynamicObject> find(String entity, Predicate<DynamicObject> filter) {
        List<DynamicObject> found = new ArrayList<>();
        for (Map<String, Object> record : table(entity).values()) {
            DynamicObject obj = toObject(entity, record);
            if (filter.test(obj)) {
                found.add(obj);
            }
        }
        return found;
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        Map<String, Object> record = pk == null ? null : table(entity).get(String.valueOf(pk));
        return record == null ? null : toObject(entity, record);
    }

    /** Stores a copy of each object under its entity name and id, then writes the file. */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Map<String, Object> record = MAPPER.convertValue(obj, RECORD_TYPE);
            table(obj.entityName).put(String.valueOf(obj.getPkValue()), record);
        }
        write();
    }

    /** The whole store as JSON, for a transaction to restore on rollback. */
    public static synchronized String snapshot() {
        try {
            return MAPPER.writeValueAsString(toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void restore(String snapshot) {
        try {
            load(MAPPER.readValue(snapshot, FILE_TYPE));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        write();
    }

    /** Empties the store; the next use reloads the data file, if one is set. */
    public static synchronized void clear() {
        data = null;
    }

    private static Map<String, Map<String, Object>> table(String entity) {
        return data().computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Map<String, Map<String, Map<String, Object>>> data() {
        if (data == null) {
            String file = System.getProperty("pmpd.data");
            try {
                load(file != null && new File(file).isFile()
                        ? MAPPER.readValue(new File(file), FILE_TYPE) : new LinkedHashMap<>());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return data;
    }

    private static void load(Map<String, List<Map<String, Object>>> content) {
        data = new LinkedHashMap<>();
        content.forEach((entity, records) -> {
            Map<String, Map<String, Object>> table = data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
            records.forEach(record -> table.put(String.valueOf(record.get("id")), record));
        });
    }

    private static Map<String, List<Map<String, Object>>> toFile() {
        Map<String, List<Map<String, Object>>> content = new LinkedHashMap<>();
        data().forEach((entity, table) -> content.put(entity, new ArrayList<>(table.values())));
        return content;
    }

    private static void write() {
        String file = System.getProperty("pmpd.data");
        if (file != null) {
            try {
                MAPPER.writeValue(new File(file), toFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(String entity, Map<String, Object> record) {
        DynamicObject obj = new DynamicObject(entity);
        record.forEach((name, value) -> {
            if (value instanceof Map) {
                value = toObject(null, (Map<String, Object>) value);
            } else if (value instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((List<Map<String, Object>>) value).forEach(row -> rows.add(toObject(null, row)));
                value = rows;
            }
            obj.values.put(name, value);
        });
        return obj;
    }
}
