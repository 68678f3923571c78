/*
 * Tests of the budget bill resync: phase from the scope rows, totals by entry type, overflow,
 * empty and missing ids, and the post-sync extension.
 */
package kd.mmc.pmpd.mservice;

import static kd.mmc.pmpd.mservice.StoreFixture.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pmpd.mservice.api.BudgetBillSyncService;
import kd.mmc.pmpd.mservice.extend.BudgetBillSyncExtendInterface;

class BudgetBillSyncServiceImplTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own service.
     */
    private final BudgetBillSyncService service = new BudgetBillSyncServiceImpl();

    /**
     * Returns one entry row ending in a comma. The amount is pasted unquoted, so "1E20" becomes a
     * JSON number. A null type leaves out innerbillentityid entirely.
     */
    private static String entry(String amount, String type) {
        return "{'budgetamt':" + amount + (type == null ? "" : ",'innerbillentityid':{'number':'" + type + "'}") + "},";
    }

    /**
     * subBillId is pasted as-is, so null gives a JSON null and 0 gives a zero id.
     */
    private static String scope(Object subBillId, String status) {
        return "{'scopesubbillid':" + subBillId + ",'scopebudgetstatus':'" + status + "'},";
    }

    /**
     * replaceAll(",$", "") removes the trailing comma left by the row helpers, so the joined rows
     * form a valid JSON array. Empty strings give empty collections.
     */
    private static String bill(int id, String phase, String scopes, String entries) {
        return "{'id':" + id + ",'budgetphase':'" + phase + "','scopeentryentity':[" + scopes.replaceAll(",$", "")
                + "],'entryentity':[" + entries.replaceAll(",$", "") + "]},";
    }

    private static void seedBills(String... bills) throws Exception {
        seed("{'pmpd_budgetbill':[" + String.join("", bills).replaceAll(",$", "") + "]}");
    }

    private static DynamicObject load(int id) {
        return BusinessDataServiceHelper.loadSingle(id, "pmpd_budgetbill");
    }

    /**
     * Wraps the ids in an ArrayList so the service receives a mutable List<Object>.
     */
    private Map<String, Object> sync(Object... ids) {
        return service.syncBudgetBillPhaseAndTotals(new ArrayList<>(Arrays.asList(ids)), Collections.emptyMap());
    }

    /**
     * Runs even when a test fails, so the extension setting cannot leak into later tests.
     */
    @AfterEach
    void clearExtension() {
        System.clearProperty("pmpd.ext.MMC_PMPD_BUDGETBILL_SYNC_EXT");
    }

    @Test
    void syncSavesPhaseAndTotalsOfTheFoundBills() throws Exception {
        // Bill 1 expects material 100.5, cost 200 and expense 300.25, summing to 600.75. The
        // pmpd_other row (999), the untyped 1E20 row and the row with no amount must add to no
        // total. Its scope rows are C and A, and its phase is expected to stay INTERNAL.
        seedBills(bill(1, "INTERNAL", scope(5, "C") + scope(6, "A"),
                        entry("100.5", "pmpd_materialbudget") + entry("200", "pmpd_mfgcostbudget")
                        + entry("300.25", "pmpd_projexpbudget") + entry("999", "pmpd_other")
                        + entry("1E20", null) + "{'innerbillentityid':{'number':'pmpd_materialbudget'}}"),
                bill(2, "ADJUST", scope(7, "C") + scope(8, "C"), entry("10", "pmpd_materialbudget")));

        Map<String, Object> result = sync(1L, 2L, 3L);

        assertEquals(true, result.get("success"));
        // data counts only the bills found. Id 3 is never seeded, so the count is 2.
        assertEquals(2, result.get("data"));
        DynamicObject first = load(1);
        assertEquals("INTERNAL", first.getString("budgetphase"));
        assertEquals(new BigDecimal("100.5"), first.getBigDecimal("materialtotal"));
        assertEquals(new BigDecimal("200"), first.getBigDecimal("costtotal"));
        assertEquals(new BigDecimal("300.25"), first.getBigDecimal("expensetotal"));
        assertEquals(new BigDecimal("600.75"), first.getBigDecimal("budgetgrandtotal"));
        assertEquals("ADJUST", load(2).getString("budgetphase"));
        assertEquals(new BigDecimal("10"), load(2).getBigDecimal("budgetgrandtotal"));
    }

    @Test
    void phaseFollowsTheLinkedScopeRows() throws Exception {
        seedBills(bill(1, "INTERNAL", scope(5, "C") + scope(6, "C") + scope(0, "A"), ""),
                bill(2, "INTERNAL", scope(5, "A") + "{'scopesubbillid':6},", ""),
                bill(3, "ADJUST", scope(5, "A") + scope(6, "C"), ""),
                bill(4, "INTERNAL", scope(0, "C") + scope(null, "A"), ""),
                bill(5, "INITIATE", scope(5, "C"), ""));

        sync(1L, 2L, 3L, 4L, 5L);

        // The asserted phases are: bill 1 goes from INTERNAL to ADJUST, with all nonzero scope
        // rows at C. Bill 2 goes from INTERNAL to INITIATE (rows A and no status). Bill 3 goes
        // from ADJUST to INTERNAL (A and C). Bill 4 stays INTERNAL, having only 0 and null
        // sub-bill ids. Bill 5 stays INITIATE with one C row.
        assertEquals("ADJUST", load(1).getString("budgetphase"));
        assertEquals("INITIATE", load(2).getString("budgetphase"));
        assertEquals("INTERNAL", load(3).getString("budgetphase"));
        assertEquals("INTERNAL", load(4).getString("budgetphase"));
        assertEquals("INITIATE", load(5).getString("budgetphase"));
    }

    @Test
    void overflowOfAnEntryOrOfASumThrowsAndSavesNothing() throws Exception {
        seedBills(bill(1, "INTERNAL", scope(5, "C"), entry("1", "pmpd_materialbudget")),
                bill(2, "INITIATE", "", entry("10000000000000", "pmpd_mfgcostbudget")),
                bill(3, "INITIATE", "", entry("6000000000000", "pmpd_projexpbudget") + entry("6000000000000", "pmpd_projexpbudget")));

        // Bill 2's single entry of 10000000000000 is enough to make the sync throw.
        assertThrows(KDBizException.class, () -> sync(1L, 2L));
        // Each of bill 3's 6000000000000 entries passes alone, but their sum of 12000000000000
        // overflows the expense total. The message names that total.
        KDBizException sum = assertThrows(KDBizException.class, () -> sync(1L, 3L));

        assertEquals("[项目费用预算总额]超出允许的最大精度，请检查分录金额。", sum.getMessage());
        // Bill 1 was listed first and is valid, yet after both failed runs it keeps its seeded
        // phase and has no material total. So a failure saves none of the bills.
        assertEquals("INTERNAL", load(1).getString("budgetphase"));
        assertEquals(null, load(1).get("materialtotal"));
    }

    @Test
    void emptyIdsFail() {
        // An empty id list and a null one both get the failure response.
        assertEquals(false, sync().get("success"));
        assertEquals(false, service.syncBudgetBillPhaseAndTotals(null, Collections.emptyMap()).get("success"));
    }

    @Test
    void savedBillsAreHandedToTheExtensionNamedForTheCase() throws Exception {
        seedBills(bill(1, "INITIATE", "", entry("5", "pmpd_materialbudget")));
        // The property's value is a class name. The service is expected to instantiate that class
        // and pass it the ids and the saved bills.
        System.setProperty("pmpd.ext.MMC_PMPD_BUDGETBILL_SYNC_EXT", RecordingExtension.class.getName());

        // Id 9 is not seeded. The extension still receives it in the id list, while the bill list
        // holds only bill 1.
        sync(1L, 9L);
        System.clearProperty("pmpd.ext.MMC_PMPD_BUDGETBILL_SYNC_EXT");
        // This run happens after the setting is cleared, so it must not reach the extension. That
        // is why exactly one call is recorded.
        sync(1L);

        assertEquals(1, RecordingExtension.calls.size());
        assertEquals(Arrays.asList(1L, 9L), RecordingExtension.calls.get(0)[0]);
        List<?> bills = (List<?>) RecordingExtension.calls.get(0)[1];
        assertEquals(new BigDecimal("5"), ((DynamicObject) bills.get(0)).getBigDecimal("materialtotal"));
    }

    /** An extension registered by the setting: records each call. */
    public static class RecordingExtension implements BudgetBillSyncExtendInterface {

        /**
         * Static, so the instance the service builds from the class name records into a list the
         * test can read. It is never cleared, and only this test sets the property.
         */
        static final List<Object[]> calls = new ArrayList<>();

        @Override
        public void afterSync(List<Object> billIds, List<DynamicObject> updatedBills) {
            calls.add(new Object[]{billIds, updatedBills});
        }
    }
}
