/*
 * Reloads each requested pmpd_budgetbill and recomputes its budgetphase from the scope split rows
 * when the bill is in INTERNAL or ADJUST. It then re-sums the entry budgetamt values into the four
 * header totals and saves every loaded bill in one update call. For each bill, updateBudgetPhase
 * runs before recalcBudgetTotals, and both only change the in-memory object. An overflow in any
 * bill throws KDBizException out of the loop, so no bill in the batch is saved. The response
 * carries the number of bills saved.
 */
package kd.mmc.pmpd.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.ExtensionLookup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pmpd.mservice.api.BudgetBillSyncService;
import kd.mmc.pmpd.mservice.extend.BudgetBillSyncExtendDefaultImpl;
import kd.mmc.pmpd.mservice.extend.BudgetBillSyncExtendInterface;
import kd.mmc.pmpd.mservice.util.ResponseUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 项目预算同步实现。
 *
 * <p>根据内部拆分审批单的审批进度自动更新 pmpd_budgetbill.budgetphase，
 * 并在更新前重新汇总分录预算总额（材料/制费/费用/总额字段）。
 *
 * @see BudgetBillSyncService
 */
public class BudgetBillSyncServiceImpl implements BudgetBillSyncService {

    private static final Log LOG = LogFactory.getLog(BudgetBillSyncServiceImpl.class);

    /** 金额允许的最大绝对值 */
    private static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999.9999999999");

    private static final String EXT_CASE_NAME = "MMC_PMPD_BUDGETBILL_SYNC_EXT";

    @Override
    public Map<String, Object> syncBudgetBillPhaseAndTotals(List<Object> billIds, Map<String, Object> customParams) {
        // A null or empty id list returns a failure response without loading or saving anything.
        if (CollectionUtils.isEmpty(billIds)) {
            return ResponseUtils.fail(ResManager.loadKDString(
                    "传入的项目预算单ID集合为空。", "BudgetBillSyncServiceImpl_0", "mmc-pmpd-mservice"));
        }

        LOG.info("BudgetBillSyncService: start sync, billIds size=" + billIds.size());

        // Holds every bill that was found, whatever its phase. Bills are written only after the
        // whole list has been processed.
        List<DynamicObject> toSaveList = new ArrayList<>(billIds.size());

        for (Object billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "pmpd_budgetbill");
            // Ids with no bill are logged and skipped, so they are not counted in the returned
            // total.
            if (bill == null) {
                LOG.warn("BudgetBillSyncService: budget bill not found, id=" + billId);
                continue;
            }

            // 仅 INTERNAL 或 ADJUST 拆分阶段才需要从内部拆分审批单同步审批进度，决定是否升级为"调整"
            String budgetPhase = bill.getString("budgetphase");
            boolean isIssuedPhase = "INTERNAL".equals(budgetPhase)
                    || "ADJUST".equals(budgetPhase);
            if (isIssuedPhase) {
                updateBudgetPhase(bill);
            } else {
                LOG.info("BudgetBillSyncService: skip phase update, id=" + billId + ", phase=" + budgetPhase);
            }

            // 重新汇总分录预算总额写入 4 个汇总字段
            recalcBudgetTotals(bill);

            toSaveList.add(bill);
        }

        // All bills are saved in one batch update. If every id was missing, no save call is made
        // and the result count is 0.
        if (!toSaveList.isEmpty()) {
            SaveServiceHelper.update(toSaveList.toArray(new DynamicObject[0]));
            // 同步后扩展：交给 EXT_CASE_NAME 注册的扩展，未注册时用默认实现
            ExtensionLookup.get(EXT_CASE_NAME, BudgetBillSyncExtendInterface.class,
                    new BudgetBillSyncExtendDefaultImpl()).afterSync(billIds, toSaveList);
        }

        LOG.info("BudgetBillSyncService: sync complete, updated=" + toSaveList.size());

        return ResponseUtils.success(toSaveList.size());
    }

    // ─── 私有方法 ──────────────────────────────────────────────────────────

    /**
     * 更新项目预算单批准拆分状态。
     *
     * <p>逻辑：
     * <ul>
     *   <li>遍历 scopeentryentity，取每条的 scopesubbillid（内部拆分审批单）和 scopebudgetstatus</li>
     *   <li>根据是否全部完成（C）/ 全部未开始（A）/ 中间态，设置 budgetphase</li>
     * </ul>
     */
    private void updateBudgetPhase(DynamicObject bill) {
        DynamicObjectCollection scopeEntries = bill.getDynamicObjectCollection("scopeentryentity");
        if (scopeEntries == null || scopeEntries.isEmpty()) {
            // 无拆分行，保持原阶段不变
            return;
        }

        boolean allCompleted = true;
        boolean allEmpty = true;
        boolean hasScopeRow = false;

        for (DynamicObject row : scopeEntries) {
            Object innerBillId = row.get("scopesubbillid");
            // Rows without a linked inner split bill (null or a Long zero) are ignored and change
            // none of the three flags.
            if (innerBillId == null || Long.valueOf(0).equals(innerBillId)) {
                continue;
            }
            hasScopeRow = true;
            String status = row.getString("scopebudgetstatus");
            // A blank status is treated as "A", so an unfilled row counts as not started.
            if (status == null || status.isEmpty()) {
                status = "A";
            }
            if (!"C".equals(status)) {
                allCompleted = false;
            }
            if (!"A".equals(status)) {
                allEmpty = false;
            }
        }

        // If every row was skipped, the phase stays as it was, the same as for an empty
        // collection.
        if (!hasScopeRow) {
            return;
        }

        // Example: statuses C,C give ADJUST, and A,A (or A with a blank) give INITIATE. A,C or any
        // other mix gives INTERNAL, so a bill already in INTERNAL can fall back to INITIATE.
        if (allCompleted) {
            bill.set("budgetphase", "ADJUST");
        } else if (allEmpty) {
            bill.set("budgetphase", "INITIATE");
        } else {
            bill.set("budgetphase", "INTERNAL");
        }
    }

    /**
     * 重新汇总分录预算总额写入 4 个汇总字段。
     *
     * <p>按 innerbillentityid.number 分类汇总 budgetamt：
     * <ul>
     *   <li>pmpd_materialbudget → materialtotal</li>
     *   <li>pmpd_mfgcostbudget → costtotal</li>
     *   <li>pmpd_projexpbudget → expensetotal</li>
     *   <li>budgetgrandtotal = 以上三项之和</li>
     * </ul>
     */
    private void recalcBudgetTotals(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");

        BigDecimal materialTotal = BigDecimal.ZERO;
        BigDecimal costTotal = BigDecimal.ZERO;
        BigDecimal expenseTotal = BigDecimal.ZERO;

        if (entries != null) {
            for (DynamicObject row : entries) {
                // 先取关联 dynamicobject，再从其 number 字段取内部单据类型编码
                DynamicObject innerBillTypeObj = row.getDynamicObject("innerbillentityid");
                String innerBillType = innerBillTypeObj != null
                        ? innerBillTypeObj.getString("number")
                        : null;
                BigDecimal amt = row.getBigDecimal("budgetamt");
                // Rows missing an amount or a linked type are skipped before the overflow check,
                // so they neither fail nor add to any total.
                if (amt == null || innerBillType == null) {
                    continue;
                }

                // Each entry is checked on its own here. The header checks below also catch sums
                // that overflow even when every entry fits.
                if (amt.abs().compareTo(MAX_AMOUNT) > 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "分录预算金额超出允许的最大精度，请调整预算金额。",
                            "BudgetBillSyncServiceImpl_EntryOverflow",
                            "mmc-pmpd-mservice")));
                }

                switch (innerBillType) {
                    case "pmpd_materialbudget":
                        materialTotal = materialTotal.add(amt);
                        break;
                    case "pmpd_mfgcostbudget":
                        costTotal = costTotal.add(amt);
                        break;
                    case "pmpd_projexpbudget":
                        expenseTotal = expenseTotal.add(amt);
                        break;
                    // Entries whose type number matches none of the three codes are left out of
                    // every total, including the grand total.
                    default:
                        break;
                }
            }
        }

        BigDecimal grandTotal = materialTotal.add(costTotal).add(expenseTotal);

        // All four checks run before any field is set, so an overflow leaves the header totals
        // unchanged. Example: two material rows of 6000000000000 each pass the entry check, but
        // materialTotal becomes 12000000000000, which exceeds MAX_AMOUNT, so this check throws.
        checkHeaderFieldOverflow(materialTotal,
                ResManager.loadKDString("材料预算总额",
                        "BudgetBillSyncServiceImpl_MaterialTotal", "mmc-pmpd-mservice"));
        checkHeaderFieldOverflow(costTotal,
                ResManager.loadKDString("制造费用预算总额",
                        "BudgetBillSyncServiceImpl_CostTotal", "mmc-pmpd-mservice"));
        checkHeaderFieldOverflow(expenseTotal,
                ResManager.loadKDString("项目费用预算总额",
                        "BudgetBillSyncServiceImpl_ExpenseTotal", "mmc-pmpd-mservice"));
        checkHeaderFieldOverflow(grandTotal,
                ResManager.loadKDString("预算总额",
                        "BudgetBillSyncServiceImpl_GrandTotal", "mmc-pmpd-mservice"));

        // With no entries, all four fields are written as zero, replacing any earlier totals.
        bill.set("materialtotal", materialTotal);
        bill.set("costtotal", costTotal);
        bill.set("expensetotal", expenseTotal);
        bill.set("budgetgrandtotal", grandTotal);
    }

    /**
     * A null value passes. Otherwise the display name is put into the localized message, so the
     * user sees which total exceeded MAX_AMOUNT.
     */
    private void checkHeaderFieldOverflow(BigDecimal value, String displayName) {
        if (value != null && value.abs().compareTo(MAX_AMOUNT) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "[%s]超出允许的最大精度，请检查分录金额。",
                    "BudgetBillSyncServiceImpl_HeaderOverflow",
                    "mmc-pmpd-mservice"), displayName));
        }
    }
}
