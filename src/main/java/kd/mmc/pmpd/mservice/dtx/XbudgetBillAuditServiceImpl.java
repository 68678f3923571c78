/*
 * Finishes the audit of adjustment bills as one step of an eventually consistent transaction. It
 * loads the bills named by the caller and first reports their newly added budget entries inside a
 * separate new transaction. Only after that transaction closes without error does each bill get
 * its entries written back to the budget bill, and missing source links get rebuilt for added or
 * modified rows. A final call then resyncs phase and totals for every referenced budget bill. Both
 * writeback paths share the WB_CODE rule, so they map source entries to target entries the same
 * way.
 */
package kd.mmc.pmpd.mservice.dtx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.writeback.WritebackExecuteHelper;
import kd.bd.mpdm.common.botp.BotpLink;
import kd.bd.mpdm.common.botp.BotpLinkRow;
import kd.bd.mpdm.common.botp.SimpleBotpLinkFixUtils;
import kd.bd.mpdm.common.consts.FullSyncAction;
import kd.bd.mpdm.common.utils.EpmBudgetReportHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.pmpd.mservice.BudgetBillSyncServiceImpl;

public class XbudgetBillAuditServiceImpl extends EventualConsistencyService {
    private static final Log LOG = LogFactory.getLog(XbudgetBillAuditServiceImpl.class);
    /**
     * Writeback rule key used by both executeWriteback and reportAddEntrys, so changing it changes
     * both the report and the real writeback.
     */
    private static final String WB_CODE = "pmpd_xbudgetbill-pmpd_budgetbi";

    /**
     * Expects a CommonParam holding ids, entityName and operateKey. A null param, null ids or
     * empty entityName makes the call do nothing. The response is null whether or not work was
     * done.
     */
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        if (param != null) {
            CommonParam commonParam = (CommonParam) param;
            List<Long> ids = (List<Long>) commonParam.get("ids");
            String entityName = (String) commonParam.get("entityName");
            String operateKey = (String) commonParam.get("operateKey");
            if (ids != null && StringUtils.isNotEmpty(entityName)) {
                // All bills are loaded in one batch with the metadata of the caller-supplied
                // entity, so ids of another entity type will not load as adjustment bills.
                DynamicObject[] xBudgetBills = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
                this.writeBackandSynData(xBudgetBills, operateKey, ids);
            }
        }

        return null;
    }

    private void writeBackandSynData(DynamicObject[] xBudgetBills, String operateKey, List<Long> ids) {
        // report the added entries in a separate transaction
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for(DynamicObject xBudgetBill : xBudgetBills){
                    reportAddEntrys(xBudgetBill);
                }
            } catch (Exception e) {
                // Rolling back before rethrowing discards report work for every bill when any one
                // bill fails. The rethrow also means the writeback and sync steps below never run.
                tx.markRollback();
                throw e;
            }
        }

        // One budgetid is collected per bill: the id of the referenced budget bill, or null when
        // there is none. Two bills pointing to the same budget bill give duplicate entries.
        List<Object> budgetBillIds = new ArrayList<>(xBudgetBills.length);
        for (DynamicObject bill : xBudgetBills) {
            budgetBillIds.add(bill.get("budgetid_id"));
            // Writeback runs before the link repair for the same bill, and both finish before the
            // single sync call below.
            this.executeWriteback(bill, operateKey);
            this.fixBotpLinkForRows(bill);
        }

        Map<String, Object> result = new BudgetBillSyncServiceImpl().syncBudgetBillPhaseAndTotals(budgetBillIds, Collections.emptyMap());
        LOG.info(String.format(
                ResManager.loadKDString("syncBudgetBillPhaseAndTotals: 同步完成, adjustBillId=%1$s, budgetBillId=%2$s, result=%3$s",
                        "XbudgetBillAuditServiceImpl_0", "mmc-pmpd-mservice"),
                ids, budgetBillIds, result));
    }

    /**
     * Builds link rows only for ADD or MODIFY entries that have no entryentity_lk rows yet, carry
     * a srcbudgetentryid and can resolve a source bill id. Other entries are skipped, and a bill
     * with no qualifying entries makes no fix call.
     */
    private void fixBotpLinkForRows(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        if (entries == null || entries.isEmpty()) return;

        long adjustBillId = bill.getLong("id");
        List<BotpLinkRow> linkRows = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            String adjustType = entry.getString("adjusttype");
            if (!"ADD".equals(adjustType) && !"MODIFY".equals(adjustType)) {
                continue;
            }

            DynamicObjectCollection lkRows = entry.getDynamicObjectCollection("entryentity_lk");
            // Entries that already have link rows are left alone, so existing links are not added
            // a second time.
            if (lkRows != null && !lkRows.isEmpty()) {
                continue;
            }

            Object srcBudgetEntryId = entry.get("srcbudgetentryid");
            if (srcBudgetEntryId == null) continue;
            Object srcBudgetId = entry.get("srcbudgetid");
            // The source bill may be held as a reference object or a raw id. When it is absent,
            // the header budgetid is used instead.
            if (srcBudgetId instanceof DynamicObject) {
                srcBudgetId = ((DynamicObject) srcBudgetId).getPkValue();
            }
            if (srcBudgetId == null) {
                DynamicObject budgetObj = bill.getDynamicObject("budgetid");
                if (budgetObj != null) {
                    srcBudgetId = budgetObj.getPkValue();
                }
            }
            if (srcBudgetId == null) continue;

            BotpLinkRow linkRow = new BotpLinkRow();
            // Seq is the 1-based position in the full entry list, so skipped entries leave gaps.
            // For example, if index 0 is DELETE and index 1 is ADD, the only row gets seq 2.
            linkRow.setSeq(i + 1);
            linkRow.setTbillId(adjustBillId);
            linkRow.setTid(entry.getLong("id"));
            // Both ids must be Numbers here; any other type throws ClassCastException and aborts
            // the remaining bills.
            linkRow.setSbillId(((Number) srcBudgetId).longValue());
            linkRow.setSid(((Number) srcBudgetEntryId).longValue());
            linkRows.add(linkRow);
        }
        if (linkRows.isEmpty()) return;

        BotpLink botpLink = new BotpLink("pmpd_xbudgetbill", "entryentity", "pmpd_budgetbill", "entryentity");
        botpLink.setEntryLinkRows(linkRows);
        SimpleBotpLinkFixUtils.fixBotpLink(Collections.singletonList(botpLink), true);
        LOG.info(String.format(
                ResManager.loadKDString("fixBotpLinkForRows: 修复 %1$s 行（新增/修改）分录BOTP关联, adjustBillId=%2$s",
                        "XbudgetBillAuditServiceImpl_1", "mmc-pmpd-mservice"),
                linkRows.size(), adjustBillId));
    }


    private void executeWriteback(DynamicObject bill, String operationKey) {
        // Maps each source entry's adjusttype to a sync action: ADD adds, MODIFY writes back,
        // DELETE deletes, and any other value, including null, skips.
        WritebackExecuteHelper.autoWriteBack(bill, WB_CODE, operationKey, (srcEntry, matchedDestEntry) -> {
            String adjusttype = srcEntry.getString("adjusttype");
            if ("ADD".equals(adjusttype)) {
                return FullSyncAction.ADD;
            } else if ("MODIFY".equals(adjusttype)) {
                return FullSyncAction.WRITEBACK;
            } else if ("DELETE".equals(adjusttype)) {
                return FullSyncAction.DELETE;
            } else {
                return FullSyncAction.SKIP;
            }
        });
    }

    /**
     * Reports only what ADD entries contribute. It returns early when a bill has none, so such
     * bills cause no target computation. The operation key is always "audit", whatever operateKey
     * the caller passed.
     */
    private void reportAddEntrys(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        Set<Long> addNewSourceEntryIds = new HashSet<>();
        for (DynamicObject entry : entries) {
            if ("ADD".equals(entry.getString("adjusttype"))) {
                addNewSourceEntryIds.add(entry.getLong("srcbudgetentryid"));
            }
        }
        if (addNewSourceEntryIds.isEmpty()) return;

        // The mapping here is ADD-only, so modified and deleted entries are not reflected in the
        // computed target.
        DynamicObject[] targets = WritebackExecuteHelper.writeBackTarget(bill, WB_CODE, "audit", (srcEntry, matchedDestEntry) -> {
            String adjustType = srcEntry.getString("adjusttype");
            if ("ADD".equals(adjustType)) {
                return FullSyncAction.ADD;
            }
            return FullSyncAction.SKIP;
        });
        if (targets == null || targets.length == 0) return;
        // Only the first computed target bill is reported; any further targets are ignored.
        DynamicObject targetBudgetBill = targets[0];
        DynamicObjectCollection targetEntries = targetBudgetBill.getDynamicObjectCollection("entryentity");
        // keep only the newly added entries for the report
        Iterator<DynamicObject> iterator = targetEntries.iterator();
        while (iterator.hasNext()) {
            DynamicObject targetEntry = iterator.next();
            Long targetEntryId = targetEntry.getLong("id");
            // Target entries whose id is not in the set are removed from the in-memory object
            // before the report. With a set of {101, 102} and target entries 101 and 103, only 101
            // is reported.
            if (!addNewSourceEntryIds.contains(targetEntryId)) {
                iterator.remove();
            }
        }
        EpmBudgetReportHelper.report(targetBudgetBill);
    }


}
