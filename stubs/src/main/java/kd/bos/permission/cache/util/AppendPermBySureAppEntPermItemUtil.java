/*
 * Stand-in for the host platform's AppendPermBySureAppEntPermItemUtil. Over the role permission
 * records in the stand-in's store (perm_roleperm: roleid, appid, entitynum, permitemid), it grants
 * every role that holds a row's source (app, entity, item) that row's target too, once. A row it
 * cannot apply goes into the info and makes the result not ok.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AppendPermBySureAppEntPermItemUtil {

    private static final String[] FIELDS = {"appid", "entitynum", "permitemid"};

    /** Each row: source app, entity and item, then target app, entity and item. */
    public static PermResult upgrade(List<Object[]> rows, StringBuilder info) {
        List<DynamicObject> perms = new ArrayList<>(
                BusinessDataServiceHelper.loadFromCache("perm_roleperm", new QFilter[0]).values());
        Set<String> held = new HashSet<>();
        for (DynamicObject perm : perms) {
            held.add(perm.getString("roleid") + "|" + perm.getString("appid") + "|" + perm.getString("entitynum")
                    + "|" + perm.getString("permitemid"));
        }
        List<DynamicObject> granted = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = rows.get(i);
            if (row.length < 6 || Arrays.stream(row, 0, 6).anyMatch(Objects::isNull)) {
                info.append("row ").append(i + 1).append(": source or target incomplete\n");
                continue;
            }
            for (DynamicObject perm : perms) {
                boolean holdsSource = true;
                for (int f = 0; f < FIELDS.length; f++) {
                    holdsSource &= String.valueOf(row[f]).equals(perm.getString(FIELDS[f]));
                }
                String roleId = perm.getString("roleid");
                if (holdsSource && held.add(roleId + "|" + row[3] + "|" + row[4] + "|" + row[5])) {
                    DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
                    grant.set("id", ID.genLongId());
                    grant.set("roleid", roleId);
                    for (int f = 0; f < FIELDS.length; f++) {
                        grant.set(FIELDS[f], row[3 + f]);
                    }
                    granted.add(grant);
                }
            }
        }
        if (!granted.isEmpty()) {
            SaveServiceHelper.save(granted.toArray(new DynamicObject[0]));
        }
        return new PermResult(info.length() == 0, granted.size() + " permission item(s) granted");
    }
}
