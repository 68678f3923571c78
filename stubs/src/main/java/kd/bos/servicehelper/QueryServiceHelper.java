/*
 * Stand-in for the host platform's QueryServiceHelper: flat rows of the named fields of the
 * matching records, a reference given by its id.
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : BusinessDataServiceHelper.loadFromCache(entityName, filters).values()) {
            DynamicObject row = rows.addNew();
            Arrays.stream(selectFields.split(",")).map(String::trim).forEach(field -> {
                Object value = record.get(field);
                row.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            });
        }
        return rows;
    }
}
