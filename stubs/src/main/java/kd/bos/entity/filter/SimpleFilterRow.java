/*
 * Stand-in for the host platform's SimpleFilterRow: one condition of a filter, serialized with
 * its fields.
 */
package kd.bos.entity.filter;

import java.util.List;

public class SimpleFilterRow {

    private final String leftBracket;
    private final String rightBracket;
    private final String compareType;
    private final String fieldName;
    private final String logic;
    private final String baseDataOption;
    private final List<FilterValue> value;

    public SimpleFilterRow(String leftBracket, String rightBracket, String compareType, String fieldName,
            String logic, String baseDataOption, List<FilterValue> value) {
        this.leftBracket = leftBracket;
        this.rightBracket = rightBracket;
        this.compareType = compareType;
        this.fieldName = fieldName;
        this.logic = logic;
        this.baseDataOption = baseDataOption;
        this.value = value;
    }
}
