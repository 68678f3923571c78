/*
 * Stand-in for the host platform's EpmBudgetReportHelper: records the reported bill's entries as a
 * pmpd_budgetreport record (billid, entryentity) in the stand-in's store, and logs them.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EpmBudgetReportHelper {

    private static final Log LOG = LogFactory.getLog(EpmBudgetReportHelper.class);

    public static void report(DynamicObject bill) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("pmpd_budgetreport");
        report.set("id", ID.genLongId());
        report.set("billid", bill.getPkValue());
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            report.getDynamicObjectCollection("entryentity").add(entry);
            LOG.info("report budget bill " + bill.getPkValue() + " entry " + entry.getPkValue()
                    + ", budgetamt=" + entry.getBigDecimal("budgetamt"));
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
    }
}
