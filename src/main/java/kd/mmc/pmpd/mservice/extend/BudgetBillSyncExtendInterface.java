/*
 * Declares one hook method that receives bill ids and the updated bill objects.
 */
package kd.mmc.pmpd.mservice.extend;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface BudgetBillSyncExtendInterface {



    void afterSync(List<Object> billIds, List<DynamicObject> updatedBills);

}
