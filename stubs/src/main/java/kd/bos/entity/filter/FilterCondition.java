/*
 * Stand-in for the host platform's FilterCondition: the rows of a filter.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private final List<SimpleFilterRow> filterRows = new ArrayList<>();

    public void addFilterRow(SimpleFilterRow row) {
        filterRows.add(row);
    }
}
