/*
 * Adds project-based row permission rules for three project-change entities during an upgrade,
 * binds them to roles, and returns a JSON log of the counts and messages. The entry method reads
 * existing rule numbers so reruns skip work already done. It gathers project numbers from every
 * enabled permission scheme, also adding any missing entity rows to those schemes. One hiding rule
 * per entity goes to the role PM-role-others, and one showing rule per project and entity goes to
 * that project's "-admin" role. A single Result object collects the user id, counts and messages
 * across all bindings.
 */
package kd.mmc.pmpd.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;

public class ProjPermCtrlUpgradeServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        // Shared with every roleAssignDataRule call, which appends messages and raises
        // successCount on it.
        Result result = new Result();
        boolean success = false;
        try {
            // 当前用户id
            result.setUserId(getCurrUserId());

            //所有行权规则
            DynamicObjectCollection perm_datarule = QueryServiceHelper.query("perm_datarule", "id,number,entity", new QFilter[]{new QFilter("1", "=", 1)});
            // Maps each existing rule number to every entity it is defined for, since one number
            // can exist for several entities. The filter 1 = 1 matches every rule row.
            Map<String, List<String>> numberToEntity = new HashMap<>();
            for (DynamicObject dynamicObject : perm_datarule) {
                String number = dynamicObject.getString("number");
                String entity = dynamicObject.getString("entity");
                numberToEntity.computeIfAbsent(number, k -> new ArrayList<>()).add(entity);
            }
            //获取全部历史项目编码
            List<String> allHistoryProj = getAllHistoryProjNum();
            //其他项目经理角色：PM-role-others
            List<String> otherRoleNum = new ArrayList<>();
            otherRoleNum.add("PM-role-others");
            Map<String, String> otherRoleIdMap = getRole(otherRoleNum);
            //批量一次性查询所有项目经理角色：角色ID对应角色编码
            List<String> projRoleNum = new ArrayList<>();
            // Admin role numbers are the project number plus "-admin", so project P001 looks up
            // role P001-admin.
            projRoleNum.addAll(allHistoryProj.stream().map(s -> s.concat("-admin")).collect(Collectors.toList()));
            Map<String, String> projRoleIdMap = getRole(projRoleNum);
            // key为实体编码,value为项目编码字段
            Map<String, String> entityNumberToProjNumField = new HashMap<>();
            entityNumberToProjNumField.put("pmpd_changeprojectapply", "project.number");
            entityNumberToProjNumField.put("pmpd_changeproject", "pnumber");
            entityNumberToProjNumField.put("pmpd_pchangelog", "pnumber");

            int totalcount = 0;
            for (Map.Entry<String, String> stringStringEntry : entityNumberToProjNumField.entrySet()) {
                String entityNumber = stringStringEntry.getKey();
                String projNumField = stringStringEntry.getValue();
                // setOtherRoleDataRule numbers its rule projectdatarule_ plus the entity number,
                // so an entity is skipped once a previous run has created that rule.
                if (numberToEntity.containsKey("projectdatarule_".concat(entityNumber))) {
                    continue;
                }
                // The rule is created and saved before the role check, so even when no
                // other-manager role exists, a later run finds the rule and skips this entity.
                Long nonVisibleRuleId = setOtherRoleDataRule(allHistoryProj, entityNumber, projNumField);
                if (otherRoleIdMap == null || otherRoleIdMap.size() == 0)
                    continue;
                // getRole returns null rather than an empty map when no role matches, which is why
                // the null check above is needed.
                for (Map.Entry<String, String> stringEntry : otherRoleIdMap.entrySet()) {
                    String otherRoleId = stringEntry.getKey();
                    // totalcount counts assignment attempts, so it rises even when the binding
                    // reports failure. Two other-manager roles and no existing rules give 3 rules
                    // and 6 bindings.
                    roleAssignDataRule(otherRoleId, entityNumber, nonVisibleRuleId, AssignModEnum.ASSIGNMODE_INCREMENT, result);
                    totalcount += 1;
                }
            }
            if (projRoleIdMap != null) {
                for (Map.Entry<String, String> roleIdAndNum : projRoleIdMap.entrySet()) {
                    for (Map.Entry<String, String> stringStringEntry : entityNumberToProjNumField.entrySet()) {
                        String entityNumber = stringStringEntry.getKey();
                        String projNumField = stringStringEntry.getValue();
                        // setAdminRoleDataRule uses the role number as the rule number, so an
                        // existing rule with this number for this entity means the work is already
                        // done.
                        if (numberToEntity.containsKey(roleIdAndNum.getValue()) && numberToEntity.get(roleIdAndNum.getValue()).contains(entityNumber)) {
                            continue;
                        }
                        // Counted before the rule is created. Two admin roles and three entities
                        // give 6 new rules and 6 more attempts.
                        totalcount += 1;
                        Long visibleRuleId = setAdminRoleDataRule(roleIdAndNum.getValue(), entityNumber, projNumField);
                        roleAssignDataRule(roleIdAndNum.getKey(), entityNumber, visibleRuleId, AssignModEnum.ASSIGNMODE_INCREMENT, result);
                    }
                }
            }
            // Reached only when nothing throws, so after an exception the log shows a totalCount
            // of 0 even if some rules were already saved.
            result.setTotalCount(totalcount);
            // The upgrade succeeds when every attempted binding was reported OK.
            success = result.getSuccessCount() == totalcount;
        } catch (Exception e) {
            // Replaces any binding messages gathered so far with the stack trace.
            result.setMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return buildUpgradeResult(result, success);
    }

    private UpgradeResult buildUpgradeResult(Result result, boolean success) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(success);
        // The whole Result, including userId and the joined messages, becomes the upgrade log as
        // JSON.
        upgradeResult.setLog(SerializationUtils.toJsonString(result));
        return upgradeResult;
    }


    /**
     * Returns the numbers of all projects whose type appears in any enabled scheme. As a side
     * effect, it saves each scheme that lacked an entry row for any of the three entities.
     */
    private List<String> getAllHistoryProjNum() {
        Map<String, String[]> emtryEntityAndValue = new TreeMap<>();
        Map<String, DynamicObject> emtryEntityAndDynamicObject = new TreeMap<>();
        // 获取所有历史项目编码
        List<String> numbers = new ArrayList<>();
        numbers.add("pmpd_changeprojectapply");
        numbers.add("pmpd_changeproject");
        numbers.add("pmpd_pchangelog");
        // Loads the entity metadata records for the three entities, keyed afterwards by number so
        // updataCol can put them into new rows.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_entityobject", new QFilter[]{new QFilter("number", "in", numbers)});
        for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : objectDynamicObjectMap.entrySet()) {
            DynamicObject value = objectDynamicObjectEntry.getValue();
            emtryEntityAndDynamicObject.put(value.getString("number"), value);
        }
        //项目
        emtryEntityAndValue.put("pmpd_changeprojectapply", setMapValues("project", null));
        //立项临时实体
        emtryEntityAndValue.put("pmpd_changeproject", setMapValues("pnumber", null));
        //变更记录实体
        emtryEntityAndValue.put("pmpd_pchangelog", setMapValues("pnumber", null));
        List<Long> pjtypeIds = new ArrayList<>();
        QFilter enableQF = new QFilter("enable", "=", '1');
        Map<Object, DynamicObject> projpermctrls = BusinessDataServiceHelper.loadFromCache("pmpd_projpermctrlsch", new QFilter[]{enableQF});
        for (Map.Entry<Object, DynamicObject> projpermctrl : projpermctrls.entrySet()) {
            DynamicObject value = projpermctrl.getValue();
            // 需要进行权限控制的实体
            DynamicObjectCollection entryCol = value.getDynamicObjectCollection("entryentity");
            boolean flag = updataCol(emtryEntityAndValue, emtryEntityAndDynamicObject, entryCol);
            // A scheme is saved only when updataCol added at least one row.
            if (flag) {
                SaveServiceHelper.save(new DynamicObject[]{value});
            }
            //收集方案中的项目类型id
            DynamicObjectCollection pjtype = value.getDynamicObjectCollection("pjtype");
            // Each pjtype row gives its id under fbasedataid.id. Ids repeated across schemes only
            // repeat values in the in filter below.
            List<Long> collect = pjtype.stream().map(su -> su.getLong("fbasedataid.id")).collect(Collectors.toList());
            pjtypeIds.addAll(collect);
        }
        DynamicObjectCollection projects = QueryServiceHelper.query("pmpd_project", "id,number,pjmanagersys,creator", new QFilter[]{new QFilter("pjtype", "in", pjtypeIds)});
        List<String> projectNums = projects.stream().map(obj -> obj.getString("number")).collect(Collectors.toList());
        return projectNums;

    }

    // 比较并补充分录中缺少的实体行
    private boolean updataCol(Map<String, String[]> emtryEntityAndValue, Map<String, DynamicObject> emtryEntityAndDynamicObject, DynamicObjectCollection entryCol) {
        boolean flag = false;
        List<String> collect = entryCol.stream().map(obj -> obj.getString("mainentity.number")).collect(Collectors.toList());
        for (Map.Entry<String, String[]> stringEntry : emtryEntityAndValue.entrySet()) {
            String key = stringEntry.getKey();
            String[] value = stringEntry.getValue();
            if (collect.contains(key)) {
                continue;
            }
            DynamicObject newRow = entryCol.addNew();
            //根据number获取到entity对象赋值到详情的mainentity字段上
            newRow.set("mainentity", emtryEntityAndDynamicObject.get(key));
            // Read back after the set so the row's app, bizappid_id, comes from the assigned
            // metadata record.
            DynamicObject mainEntity = (DynamicObject) newRow.get("mainentity");
            String bizappid_id = mainEntity.getString("bizappid_id");
            newRow.set("mainapp", bizappid_id);
            // Null slots from setMapValues leave the field unset. For example, ["pnumber", null]
            // sets only projectnum.
            if (value[0] != null) {
                newRow.set("projectnum", value[0]);
            }
            if (value[1] != null) {
                newRow.set("wbsnum", value[1]);
            }
            flag = true;
        }

        return flag;
    }

    /**
     * Builds a two-slot array with the project number field at index 0 and the WBS field at index
     * 1. An empty or null argument leaves its slot null.
     */
    private String[] setMapValues(String fieldName1, String fieldName2) {
        String[] values = new String[2];
        if (StringUtils.isNotEmpty(fieldName1)) {
            values[0] = fieldName1;
        }
        if (StringUtils.isNotEmpty(fieldName2)) {
            values[1] = fieldName2;
        }
        return values;
    }

    /**
     * 创建行权限规则：其他项目经理不可见
     */
    private Long setOtherRoleDataRule(List<String> projectNums, String entityNumber, String projNumField) {
        DynamicObject dateRuleDyn = BusinessDataServiceHelper.newDynamicObject("perm_datarule");
        dateRuleDyn.set("id", ID.genLongId());
        // masterid is set to the rule's own freshly generated id.
        dateRuleDyn.set("masterid", dateRuleDyn.get("id"));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        dateRuleDyn.set("entity", dataEntityType);
        String name = dataEntityType.getName().concat(ResManager.loadKDString("不可见", "ProjectPermDataRuleHelper_2", "mmc-pmpd-business"));
        dateRuleDyn.set("number", "projectdatarule_".concat(entityNumber));
        // The localized suffix is appended before truncation, so a long entity name can cut the
        // suffix off at 255 characters.
        if (name.length() > 255) {
            name = name.substring(0, 255);
        }
        dateRuleDyn.set("name", name);
        dateRuleDyn.set("status", "C");
        dateRuleDyn.set("enable", "1");
        long currUserId = getCurrUserId();
        dateRuleDyn.set("creator", currUserId);
        dateRuleDyn.set("modifier", currUserId);
        dateRuleDyn.set("createtime", new Date());
        dateRuleDyn.set("modifytime", new Date());
        FilterCondition filterCondition = new FilterCondition();
        List<FilterValue> values = new ArrayList<>(10);
        // One FilterValue per project, so the rule's JSON grows with the number of projects in
        // enabled schemes.
        for (String projectNum : projectNums) {
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(projectNum);
            values.add(filterValue);
        }
        String compareType = "34";
        //创建一个FilterRow
        SimpleFilterRow simpleFilterRow = new SimpleFilterRow(null, "", compareType, projNumField, "", "1", values);
        //然后将FilterRow添加至父节点
        filterCondition.addFilterRow(simpleFilterRow);

        String jsonString = SerializationUtils.toJsonString(filterCondition);
        dateRuleDyn.set("rule", jsonString);
        // Saved at once, so this rule survives even if later steps of the run throw.
        SaveServiceHelper.save(new DynamicObject[]{dateRuleDyn});
        return dateRuleDyn.getLong("id");
    }

    /**
     * 创建行权限规则：对应项目的项目经理可见
     */

    private Long setAdminRoleDataRule(String adminRoleNum, String entityNumber, String projNumField) {
        DynamicObject dateRuleDyn = BusinessDataServiceHelper.newDynamicObject("perm_datarule");
        dateRuleDyn.set("id", ID.genLongId());
        dateRuleDyn.set("masterid", dateRuleDyn.get("id"));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        dateRuleDyn.set("entity", dataEntityType);
        String name = dataEntityType.getName().concat(ResManager.loadKDString("admin可见", "ProjectPermDataRuleHelper_0", "mmc-pmpd-business"));
        dateRuleDyn.set("number", adminRoleNum);
        if (name.length() > 255) {
            name = name.substring(0, 255);
        }
        dateRuleDyn.set("name", name);
        dateRuleDyn.set("status", "C");
        dateRuleDyn.set("enable", "1");
        long currUserId = getCurrUserId();
        dateRuleDyn.set("creator", currUserId);
        dateRuleDyn.set("modifier", currUserId);
        dateRuleDyn.set("createtime", new Date());
        dateRuleDyn.set("modifytime", new Date());
        FilterCondition filterCondition = new FilterCondition();
        List<FilterValue> values = new ArrayList<>(10);
        FilterValue filterValue = new FilterValue();
        // Takes the text before "-admin" as the single project value. For example, P001-admin
        // gives P001.
        String[] s = adminRoleNum.split("-admin");
        filterValue.setValue(s[0]);
        values.add(filterValue);
        String compareType = "67";
        //创建一个FilterRow
        SimpleFilterRow simpleFilterRow = new SimpleFilterRow(null, "", compareType, projNumField, "", "0", values);
        //然后将FilterRow添加至父节点
        filterCondition.addFilterRow(simpleFilterRow);

        String jsonString = SerializationUtils.toJsonString(filterCondition);
        dateRuleDyn.set("rule", jsonString);
        SaveServiceHelper.save(new DynamicObject[]{dateRuleDyn});
        return dateRuleDyn.getLong("id");
    }


    /**
     * 行权限规则绑定至角色
     */

    private static void roleAssignDataRule(String roleId, String entityNumber, Long dataRuleId, AssignModEnum assignModEnum, Result result) {
        // 业务应用id
        Set<String> appList = new HashSet<>(10);
        // 主实体
        String appId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
        // A Set, so an app listed both as owner and as publisher is bound only once.
        appList.add(appId);
        // 其他应用
        PermissionControlType pct = EntityMetadataCache.getPermissionControlType(entityNumber);
        List<String> publishApps = pct.getPublishApps();
        if (CollectionUtils.isNotEmpty(publishApps)) {
            appList.addAll(publishApps);
        }
        List<NewDrPerm> permItemDataRules = new ArrayList<>(10);
        // 多应用
        for (String publishApp : appList) {
            // Every app gets an entry with the same entity, fixed string and rule id.
            NewDrPerm newDrPerm = new NewDrPerm(publishApp, entityNumber, "47150e89000000ac", dataRuleId);
            // 按应用构建行权限
            permItemDataRules.add(newDrPerm);
        }

        // Increment mode is passed in by both callers, which adds this binding to the role's
        // existing row rules.
        PermResult permResult = DataRuleCache.roleAssignDataRule(roleId, permItemDataRules, assignModEnum);
        // 返回msg
        String msg = permResult.getMsg();
        result.addMessage(msg);
        // successCount rises only for bindings the permission service reports as OK, so
        // successCount below totalCount shows failed bindings.
        if (permResult.isOk()) {
            result.setSuccessCount(result.getSuccessCount() + 1);
        }
    }

    /**
     * 获取角色id和num
     */
    private static Map<String, String> getRole(List<String> roleNums) {

        QFilter qFilter = new QFilter("number", "in", roleNums);
        DynamicObjectCollection query = QueryServiceHelper.query("perm_role", "id,number", new QFilter[]{qFilter});
        if (query.size() == 0) {
            return null;
        }
        Map<String, String> idToNum = query.stream().collect(Collectors.toMap(a -> a.getString("id"), b -> b.getString("number")));
        return idToNum;
    }


    /**
     * Uses 1 as the user id when the request context reports 0, so creator and modifier are never
     * 0.
     */
    private long getCurrUserId() {
        long currUserId = RequestContext.get().getCurrUserId();
        if (currUserId == 0) {
            currUserId = 1L;
        }
        return currUserId;
    }

    /**
     * Collects what the upgrade reports: the running user, attempted and successful bindings, and
     * the joined messages.
     */
    private static class Result {
        private long userId;
        private int totalCount;
        private int successCount;
        private String message = "";

        public int getTotalCount() {
            return totalCount;
        }

        public int getSuccessCount() {
            return successCount;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public long getUserId() {
            return userId;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public void setSuccessCount(int successCount) {
            this.successCount = successCount;
        }

        /**
         * The first message is appended with no separator, and later ones each start on a new
         * line.
         */
        public void addMessage(String message) {
            if (StringUtils.isEmpty(this.message)) {
                this.message = this.message + message;
            } else {
                this.message = this.message + '\n' + message;
            }
        }
    }
}
