/*
 * Stand-in for the host platform's EntityMetadataCache. The publishing apps come from the
 * entity's bos_entityobject record in the store: "publishapps", app ids separated by commas.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber);
    }

    public static PermissionControlType getPermissionControlType(String entityNumber) {
        List<String> apps = new ArrayList<>();
        for (DynamicObject entity : BusinessDataServiceHelper.loadFromCache("bos_entityobject",
                new QFilter[]{new QFilter("number", "=", entityNumber)}).values()) {
            String publishApps = entity.getString("publishapps");
            if (publishApps != null && !publishApps.isEmpty()) {
                apps.addAll(Arrays.asList(publishApps.split(",")));
            }
        }
        return new PermissionControlType(apps);
    }
}
