/*
 * No-op implementation of the post-sync hook: afterSync ignores both the bill id list and the
 * updated bill list.
 */
package kd.mmc.pmpd.mservice.extend;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BudgetBillSyncExtendDefaultImpl implements BudgetBillSyncExtendInterface {
    // Default extension does nothing after sync
    @Override
    public void afterSync(List<Object> billIds, List<DynamicObject> updatedBills) {}
}
