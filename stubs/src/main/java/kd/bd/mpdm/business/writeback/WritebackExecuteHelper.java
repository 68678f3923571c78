/*
 * Stand-in for the host platform's WritebackExecuteHelper. The target is the pmpd_budgetbill that
 * the bill's "budgetid" references; a source entry's matched target entry is the one whose id is
 * its "srcbudgetentryid". The mapper's answer decides: ADD adds a target entry of that id (or,
 * where one is there, fills it), WRITEBACK copies the source values onto the matched entry, DELETE
 * removes it and SKIP does nothing. Source values are the entry's fields but for its id, adjust
 * and link fields.
 */
package kd.bd.mpdm.business.writeback;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bd.mpdm.common.consts.FullSyncAction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WritebackExecuteHelper {

    private static final List<String> NOT_COPIED = Arrays.asList("id", "adjusttype", "srcbudgetentryid", "srcbudgetid", "entryentity_lk");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Writes the bill back and saves the target. */
    public static void autoWriteBack(DynamicObject bill, String ruleCode, String operateKey,
            BiFunction<DynamicObject, DynamicObject, FullSyncAction> mapper) {
        DynamicObject[] targets = writeBackTarget(bill, ruleCode, operateKey, mapper);
        if (targets.length > 0) {
            SaveServiceHelper.save(targets);
        }
    }

    /** The target as the writeback would leave it, unsaved; none when the bill has no target. */
    public static DynamicObject[] writeBackTarget(DynamicObject bill, String ruleCode, String operateKey,
            BiFunction<DynamicObject, DynamicObject, FullSyncAction> mapper) {
        DynamicObject budget = bill.getDynamicObject("budgetid");
        DynamicObject target = budget == null ? null : BusinessDataServiceHelper.loadSingle(budget.getPkValue(), "pmpd_budgetbill");
        if (target == null) {
            return new DynamicObject[0];
        }
        DynamicObjectCollection targetEntries = target.getDynamicObjectCollection("entryentity");
        for (DynamicObject srcEntry : bill.getDynamicObjectCollection("entryentity")) {
            Object srcEntryId = srcEntry.get("srcbudgetentryid");
            DynamicObject matched = srcEntryId == null ? null : targetEntries.stream()
                    .filter(e -> String.valueOf(srcEntryId).equals(String.valueOf(e.getPkValue()))).findFirst().orElse(null);
            switch (mapper.apply(srcEntry, matched)) {
                case ADD:
                    if (matched == null) {
                        matched = targetEntries.addNew();
                        matched.set("id", srcEntryId);
                    }
                    copyValues(srcEntry, matched);
                    break;
                case WRITEBACK:
                    if (matched != null) {
                        copyValues(srcEntry, matched);
                    }
                    break;
                case DELETE:
                    targetEntries.remove(matched);
                    break;
                default:
                    break;
            }
        }
        return new DynamicObject[]{target};
    }

    private static void copyValues(DynamicObject srcEntry, DynamicObject targetEntry) {
        for (Object name : MAPPER.convertValue(srcEntry, Map.class).keySet()) {
            if (!NOT_COPIED.contains(name)) {
                targetEntry.set((String) name, srcEntry.get((String) name));
            }
        }
    }
}
