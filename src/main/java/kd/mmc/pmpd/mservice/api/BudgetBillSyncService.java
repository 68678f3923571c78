/*
 * The budget bill resync service: recomputes the phase and the totals of the given budget bills.
 */
package kd.mmc.pmpd.mservice.api;

import java.util.List;
import java.util.Map;

public interface BudgetBillSyncService {

    /**
     * 同步项目预算单的拆分阶段与预算汇总金额。
     *
     * @return the response map of ResponseUtils
     */
    Map<String, Object> syncBudgetBillPhaseAndTotals(List<Object> billIds, Map<String, Object> customParams);
}
