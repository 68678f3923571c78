/*
 * Stand-in for the host platform's Row: one result row, its columns by 0-based index or by
 * name, ignoring case.
 */
package kd.bos.algo;

import java.util.List;

public class Row {

    private final List<String> columns;
    private final List<Object> values;

    public Row(List<String> columns, List<Object> values) {
        this.columns = columns;
        this.values = values;
    }

    public Long getLong(int index) {
        Object value = values.get(index);
        return value == null ? null : ((Number) value).longValue();
    }

    public Long getLong(String column) {
        return getLong(indexOf(column));
    }

    public String getString(String column) {
        Object value = values.get(indexOf(column));
        return value == null ? null : value.toString();
    }

    private int indexOf(String column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(column.trim())) {
                return i;
            }
        }
        throw new IllegalArgumentException("no column " + column);
    }
}
