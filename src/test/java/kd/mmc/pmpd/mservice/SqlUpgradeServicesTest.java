/*
 * Tests of the two SQL upgrade services on in-memory H2 databases, one per route.
 */
package kd.mmc.pmpd.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

class SqlUpgradeServicesTest {

    private static void run(String route, String... statements) {
        for (String sql : statements) {
            // Each statement runs on its own against the named route's database.
            DB.execute(DBRoute.of(route), new SqlBuilder().append(sql));
        }
    }

    /** The rows of a pmc table as "col0/col1/col2", in id order. */
    private static List<String> rows(String table) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("pmc"), new SqlBuilder().append("select * from " + table + " order by 1"))) {
            for (Row row : ds) {
                // Columns 0 to 2 are read as longs, so any table passed here must have three
                // numeric columns.
                rows.add(row.getLong(0) + "/" + row.getLong(1) + "/" + row.getLong(2));
            }
        }
        return rows;
    }

    @BeforeEach
    void seedTables() {
        String idRes = " (fid bigint, fpjmanagerid bigint, fpjmanagersys bigint)";
        String detail = " (fdetailid bigint, fenterprisehmrespo bigint, fenterprisehmresposys bigint)";
        String multi = " (fpkid bigint, fentryid bigint, fbasedataid bigint)";
        // H2's "drop all objects" empties each route's database, so every test starts from these
        // exact rows.
        run("pmc", "drop all objects",
                "create table t_pmpd_approval" + idRes, "insert into t_pmpd_approval values (1, 11, 0), (2, 11, 0), (3, 0, 0), (4, 13, 0)",
                "create table t_pmbd_pjhmresplrope" + detail, "insert into t_pmbd_pjhmresplrope values (1, 21, 0), (2, 0, 0), (3, 23, 0)",
                "create table t_pmpd_projectteam_pe" + detail, "insert into t_pmpd_projectteam_pe values (1, 22, 0), (2, 23, 0)",
                "create table t_pmpd_projectteam_tm_ad" + multi, "insert into t_pmpd_projectteam_tm_ad values (1, 100, 21), (2, 100, 23)",
                "create table T_PMPD_PROJECTTEAM_TM_ADS" + multi);
        run("scm", "drop all objects", "create table t_pmpd_asspjmginfo (fid bigint, fpjmguserid bigint)",
                "insert into t_pmpd_asspjmginfo values (11, 1001), (12, 1002)",
                "create table t_pmbd_ep_hm_res_po (fid bigint, fnumber varchar(20))",
                "insert into t_pmbd_ep_hm_res_po values (21, 'E1'), (22, 'E2'), (23, 'E9')");
        run("sys", "drop all objects", "create table t_SEC_User (fid bigint, fnumber varchar(20))",
                "insert into t_SEC_User values (2001, 'E1'), (2002, 'E2'), (2003, 'E3')");
    }

    @Test
    void projectManagersBecomeSystemUsers() {
        // Manager 11 maps through t_pmpd_asspjmginfo to user 1001. So rows 1 and 2 have column 2
        // cleared and 1001 written to column 3. Manager 13 has no row in t_pmpd_asspjmginfo, so
        // row 4 keeps its value.
        assertTrue(new PmpdProjectManagerUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "pmc", "a.sql").isSuccess());

        // zero and unmatched references stay as they were
        assertEquals("[1/0/1001, 2/0/1001, 3/0/0, 4/13/0]", rows("t_pmpd_approval").toString());
    }

    @Test
    void enterprisePositionsBecomeSystemUsersAndMatchedMultiValueRowsMove() throws Exception {
        assertTrue(new PmpdEnterpriseUserUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "pmc", "a.sql").isSuccess());
        // The service's work finishes on a thread named after the class, so the test joins that
        // thread before reading any table.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("PmpdEnterpriseUserUpgradeServiceImpl".equals(thread.getName())) {
                thread.join();
            }
        }

        // Position 21 has number E1, which is user 2001, and position 22 has E2, which is user
        // 2002. Position 23 has E9, which matches no user, so its rows stay. The multi-value row
        // for 21 moves to the ADS table with value 2001, and the row for 23 stays where it was.
        assertEquals("[1/0/2001, 2/0/0, 3/23/0]", rows("t_pmbd_pjhmresplrope").toString());
        assertEquals("[1/0/2002, 2/23/0]", rows("t_pmpd_projectteam_pe").toString());
        assertEquals("[2/100/23]", rows("t_pmpd_projectteam_tm_ad").toString());
        assertEquals("[1/100/2001]", rows("T_PMPD_PROJECTTEAM_TM_ADS").toString());
    }
}
