/*
 * Test of the permission item upgrade over the role permission records.
 */
package kd.mmc.pmpd.mservice.event.upgrade;

import static kd.mmc.pmpd.mservice.StoreFixture.all;
import static kd.mmc.pmpd.mservice.StoreFixture.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class PermissionItemUpgradeServiceTest {

    private static String perm(String role, String entity, String item) {
        // The record id joins role, entity and item, so each combination is its own record.
        return "{'id':'" + role + entity + item + "','roleid':'" + role + "','appid':'25UOO50T1AI2','entitynum':'" + entity
                + "','permitemid':'" + item + "'}";
    }

    @Test
    void holdersOfTheSourceItemGetTheTargetItems() throws Exception {
        String query = PermissionItemUpgradeService.PER_QUERY;
        // R1 and R2 hold the query item on pmps_clue, and R2 also holds it on pmpd_projectteam. R3
        // holds only the modify item.
        seed("{'perm_roleperm':[" + perm("R1", "pmps_clue", query) + "," + perm("R2", "pmps_clue", query) + ","
                + perm("R2", "pmpd_projectteam", query) + "," + perm("R3", "pmps_clue", PermissionItemUpgradeService.PER_MODIFY) + "]}");

        UpgradeResult result = new PermissionItemUpgradeService().afterExecuteSqlWithResult("1", "1", "sys", "a.sql");
        // The second run must add nothing, which the expected list below shows by having no
        // duplicate lines.
        new PermissionItemUpgradeService().afterExecuteSqlWithResult("1", "1", "sys", "a.sql");

        // The result is a success with level "warning" and only the start message in its log.
        assertEquals("true/warning/Permission item upgrade service starts.", result.isSuccess() + "/" + result.getEl() + "/" + result.getLog());
        String granted = all("perm_roleperm").stream().map(p -> p.getString("roleid") + " " + p.getString("entitynum") + " "
                + p.getString("permitemid")).sorted().collect(Collectors.joining("\n"));
        // Each query holder on pmps_clue ends with five items there, while the holder on
        // pmpd_projectteam ends with two. R3 keeps only its one seeded row.
        assertEquals(String.join("\n",
                "R1 pmps_clue 47150e89000000ac", "R1 pmps_clue 4715a0df000000ac", "R1 pmps_clue 4715e1f1000000ac",
                "R1 pmps_clue 51GOBDSRSR4F", "R1 pmps_clue 51GOFMD0U3B3",
                "R2 pmpd_projectteam 47150e89000000ac", "R2 pmpd_projectteam 4730fc9f000003ae",
                "R2 pmps_clue 47150e89000000ac", "R2 pmps_clue 4715a0df000000ac", "R2 pmps_clue 4715e1f1000000ac",
                "R2 pmps_clue 51GOBDSRSR4F", "R2 pmps_clue 51GOFMD0U3B3",
                "R3 pmps_clue 4715a0df000000ac"), granted);
    }
}
