/*
 * Tests of the project row-permission upgrade: rules, bindings, scheme rows, reruns and roles.
 */
package kd.mmc.pmpd.mservice;

import static kd.mmc.pmpd.mservice.StoreFixture.all;
import static kd.mmc.pmpd.mservice.StoreFixture.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ProjPermCtrlUpgradeServiceImplTest {

    /**
     * Passing this role row, or an empty string, to seedData is what separates the two main tests.
     */
    private static final String ROLE_OTHERS = "{'id':'R0','number':'PM-role-others'},";

    /**
     * Seeds three entities of app APP. Scheme 1 is enabled for type 301 and already lists two of
     * the three entities. Scheme 2 is disabled for type 302. Projects P1 and P2 are type 301 and
     * P3 is type 302, and each project has an admin role.
     */
    private static void seedData(String otherRole) throws Exception {
        StringBuilder entities = new StringBuilder();
        for (String entity : new String[]{"pmpd_changeprojectapply", "pmpd_changeproject", "pmpd_pchangelog"}) {
            entities.append(",{'id':'").append(entity).append("','number':'").append(entity).append("','bizappid':{'id':'APP'}}");
        }
        seed("{'bos_entityobject':[" + entities.substring(1) + "],"
                + "'pmpd_projpermctrlsch':[{'id':1,'enable':'1','pjtype':[{'fbasedataid':{'id':301}}],'entryentity':["
                + "{'mainentity':{'number':'pmpd_changeprojectapply'}},{'mainentity':{'number':'pmpd_changeproject'}}]},"
                + "{'id':2,'enable':'0','pjtype':[{'fbasedataid':{'id':302}}]}],"
                + "'pmpd_project':[{'id':1,'number':'P1','pjtype':{'id':301}},{'id':2,'number':'P2','pjtype':{'id':301}},"
                + "{'id':3,'number':'P3','pjtype':{'id':302}}],"
                + "'perm_role':[" + otherRole + "{'id':'R1','number':'P1-admin'},{'id':'R2','number':'P2-admin'},{'id':'R3','number':'P3-admin'}]}");
    }

    private static UpgradeResult run() {
        return new ProjPermCtrlUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "sys", "a.sql");
    }

    private static String upgrade() {
        return run().getLog();
    }

    private static List<String> boundRoles() {
        return all("perm_roledatarule").stream().map(b -> b.getString("roleid")).sorted().collect(Collectors.toList());
    }

    @Test
    void upgradeCreatesAndBindsRulesOnceAndFillsTheScheme() throws Exception {
        seedData(ROLE_OTHERS);

        String log = upgrade();

        // The nine rules are three entities times three roles: R0, R1 and R2 each get three
        // bindings. R3 belongs to P3, whose type is in the disabled scheme, and gets none.
        assertTrue(log.contains("\"totalCount\":9,\"successCount\":9"), log);
        List<DynamicObject> rules = all("perm_datarule");
        assertEquals(9, rules.size());
        assertTrue(rules.stream().anyMatch(r -> "pmpd_pchangelog".equals(r.getString("entity"))
                && r.getString("rule").contains("\"compareType\":\"34\"") && r.getString("rule").contains("P2")));
        assertEquals("[R0, R0, R0, R1, R1, R1, R2, R2, R2]", boundRoles().toString());
        // Index 2 is the row the upgrade appended after the scheme's two seeded rows. It is for
        // pmpd_pchangelog, takes its app from the entity metadata, and has projectnum "pnumber".
        DynamicObject added = BusinessDataServiceHelper.loadSingle(1, "pmpd_projpermctrlsch").getDynamicObjectCollection("entryentity").get(2);
        assertEquals("pmpd_pchangelog/APP/pnumber", added.getString("mainentity.number") + "/" + added.getString("mainapp")
                + "/" + added.getString("projectnum"));

        // A second run finds nothing to do: it reports a total of 0 and adds no rules or bindings.
        assertTrue(upgrade().contains("\"totalCount\":0"));
        assertEquals(9, all("perm_datarule").size());
        assertEquals(9, boundRoles().size());
    }

    @Test
    void hidingRulesAreMadeButNotBoundWithoutTheOthersRole() throws Exception {
        seedData("");

        // Without the others role, all nine rules are still created, but only the six project-role
        // bindings are counted and made.
        assertTrue(upgrade().contains("\"totalCount\":6,\"successCount\":6"));
        assertEquals(9, all("perm_datarule").size());
        assertEquals("[R1, R1, R1, R2, R2, R2]", boundRoles().toString());
    }

    @Test
    void upgradeIsMarkedFailedWhenItThrows() throws Exception {
        seedData("");
        // The first run on the full seed succeeds, so the failure below comes only from the
        // reseed.
        assertTrue(run().isSuccess());

        // No entity metadata for the rows the scheme lacks.
        seed("{'pmpd_projpermctrlsch':[{'id':1,'enable':'1'}]}");
        UpgradeResult failed = run();

        assertFalse(failed.isSuccess());
        assertTrue(failed.getLog().contains("NullPointerException"), failed.getLog());
    }
}
