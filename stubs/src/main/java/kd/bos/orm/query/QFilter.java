/*
 * Stand-in for the host platform's QFilter: "=" and "in" on a record's field, where a reference
 * compares by its id and values compare by their string form. new QFilter("1", "=", 1) matches
 * every record.
 */
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Whether the record passes this filter (the stand-in store's matching). */
    public boolean test(DynamicObject row) {
        Object left = "1".equals(property) ? property : row.get(property);
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        String key = String.valueOf(left);
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            return values.stream().anyMatch(v -> key.equals(String.valueOf(v)));
        }
        return key.equals(String.valueOf(value));
    }
}
