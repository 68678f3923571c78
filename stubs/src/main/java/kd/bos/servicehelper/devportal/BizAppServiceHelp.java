/*
 * Stand-in for the host platform's BizAppServiceHelp: the app of a form, from the "bizappid"
 * reference of its bos_entityobject record in the store.
 */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNumber) {
        for (DynamicObject entity : BusinessDataServiceHelper.loadFromCache("bos_entityobject",
                new QFilter[]{new QFilter("number", "=", formNumber)}).values()) {
            return entity.getString("bizappid_id");
        }
        return null;
    }
}
