/*
 * Stand-in for the host platform's DataRuleCache: records each binding of a data rule to a role
 * as a perm_roledatarule record in the stand-in's store. A role that is not a perm_role record
 * is refused.
 */
package kd.bos.permission.cache;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataRuleCache {

    /** In increment mode, the only one there is, the bindings are added to the role's others. */
    public static PermResult roleAssignDataRule(String roleId, List<NewDrPerm> perms, AssignModEnum mode) {
        DynamicObject role = BusinessDataServiceHelper.loadSingle(roleId, "perm_role");
        if (role == null) {
            return new PermResult(false, "role " + roleId + " not found");
        }
        DynamicObject[] bindings = new DynamicObject[perms.size()];
        for (int i = 0; i < bindings.length; i++) {
            NewDrPerm perm = perms.get(i);
            bindings[i] = BusinessDataServiceHelper.newDynamicObject("perm_roledatarule");
            bindings[i].set("id", ID.genLongId());
            bindings[i].set("roleid", roleId);
            bindings[i].set("appid", perm.getAppId());
            bindings[i].set("entitynum", perm.getEntityNum());
            bindings[i].set("permitemid", perm.getPermItemId());
            bindings[i].set("dataruleid", perm.getDataRuleId());
        }
        SaveServiceHelper.save(bindings);
        return new PermResult(true, "role " + role.getString("number") + ": " + bindings.length + " data rule binding(s) added");
    }
}
