/*
 * Stand-in for the host platform's FilterValue: one value of a filter row.
 */
package kd.bos.entity.filter;

public class FilterValue {

    private Object value;

    public void setValue(Object value) {
        this.value = value;
    }
}
