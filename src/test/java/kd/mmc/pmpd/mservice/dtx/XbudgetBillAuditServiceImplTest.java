/*
 * Tests of the audit step of budget adjustment bills: writeback, link repair, report and resync.
 */
package kd.mmc.pmpd.mservice.dtx;

import static kd.mmc.pmpd.mservice.StoreFixture.all;
import static kd.mmc.pmpd.mservice.StoreFixture.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class XbudgetBillAuditServiceImplTest {

    /**
     * JSON fragments that give an entry the material or manufacturing-cost type.
     */
    private static final String MAT = "'innerbillentityid':{'number':'pmpd_materialbudget'}";
    private static final String COST = "'innerbillentityid':{'number':'pmpd_mfgcostbudget'}";

    @BeforeEach
    void seedBills() throws Exception {
        // Budget bill 1 has entries 101 (material 100), 102 (cost 200) and 103 (cost 300).
        // Adjustment 9001 points at it. It deletes 103, adds 104 (material 50) and modifies 102 to
        // 250 with source bill 7. It also modifies 101, which is already linked at seq 4.
        seed("{'pmpd_budgetbill':[{'id':1,'budgetphase':'INTERNAL',"
                + "'scopeentryentity':[{'scopesubbillid':5,'scopebudgetstatus':'C'}],"
                + "'entryentity':[{'id':101,'budgetamt':100," + MAT + "},{'id':102,'budgetamt':200," + COST + "},"
                + "{'id':103,'budgetamt':300," + COST + "}]}],"
                + "'pmpd_xbudgetbill':[{'id':9001,'budgetid':{'id':1},'entryentity':["
                + "{'id':9101,'adjusttype':'DELETE','srcbudgetentryid':103},"
                + "{'id':9102,'adjusttype':'ADD','srcbudgetentryid':104,'budgetamt':50," + MAT + "},"
                + "{'id':9103,'adjusttype':'MODIFY','srcbudgetentryid':102,'srcbudgetid':{'id':7},'budgetamt':250," + COST + "},"
                + "{'id':9104,'adjusttype':'MODIFY','srcbudgetentryid':101,'budgetamt':100," + MAT + ","
                + "'entryentity_lk':[{'seq':4,'sbillid':1,'sid':101}]}]}]}");
    }

    private static void audit(Object ids, String entityName) throws Exception {
        CommonParam param = new CommonParam();
        param.put("ids", ids);
        param.put("entityName", entityName);
        param.put("operateKey", "audit");
        new XbudgetBillAuditServiceImpl().execute(param, null);
    }

    private static DynamicObjectCollection entries(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getDynamicObjectCollection("entryentity");
    }

    /**
     * Renders each link as entry id:seq:sbillid:sid across all entries of bill 9001.
     */
    private static List<String> links() {
        return entries(9001, "pmpd_xbudgetbill").stream().flatMap(e -> e.getDynamicObjectCollection("entryentity_lk").stream()
                .map(lk -> e.getPkValue() + ":" + lk.get("seq") + ":" + lk.get("sbillid") + ":" + lk.get("sid")))
                .collect(Collectors.toList());
    }

    @Test
    void auditWritesBackLinksReportsAndResyncs() throws Exception {
        audit(Arrays.asList(9001L), "pmpd_xbudgetbill");

        DynamicObject budget = BusinessDataServiceHelper.loadSingle(1, "pmpd_budgetbill");
        // 103 is removed and 104 is added. Material is 100 + 50 = 150. Cost is 250, since 102 was
        // modified and 103 deleted. Scope row 5 at C gives phase ADJUST.
        assertEquals("[101, 102, 104]", budget.getDynamicObjectCollection("entryentity").stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()).toString());
        assertEquals(new BigDecimal("150"), budget.getBigDecimal("materialtotal"));
        assertEquals(new BigDecimal("250"), budget.getBigDecimal("costtotal"));
        assertEquals("ADJUST", budget.getString("budgetphase"));
        // seq is the entry's row number; entries already linked or not ADD/MODIFY get no link
        assertEquals(Arrays.asList("9102:2:1:104", "9103:3:7:102", "9104:4:1:101"), links());
        List<DynamicObject> reports = all("pmpd_budgetreport");
        // One report is created, and it holds only the added entry 104.
        assertEquals(1, reports.size());
        assertEquals(104L, reports.get(0).getDynamicObjectCollection("entryentity").get(0).getPkValue());
        assertEquals(1, reports.get(0).getDynamicObjectCollection("entryentity").size());

        // Auditing again adds no links. Every ADD or MODIFY entry is already linked, so the count
        // stays at three.
        audit(Arrays.asList(9001L), "pmpd_xbudgetbill");
        assertEquals(3, links().size());
    }

    @Test
    void nothingIsDoneWithoutParamIdsOrEntityName() throws Exception {
        // A null param, null ids and an empty entityName each leave everything as seeded: three
        // budget entries, only the one seeded link and no report.
        new XbudgetBillAuditServiceImpl().execute(null, null);
        audit(null, "pmpd_xbudgetbill");
        audit(Arrays.asList(9001L), "");

        assertEquals(3, entries(1, "pmpd_budgetbill").size());
        assertTrue(links().size() == 1 && all("pmpd_budgetreport").isEmpty());
    }
}
