/*
 * Runs after an upgrade SQL script and hands one fixed table of permission-item mappings to
 * AppendPermBySureAppEntPermItemUtil.upgrade. It then turns the outcome into an UpgradeResult.
 * Each table row lists an application, entity and permission item as the source, then the same
 * three for the target, then a trailing null. In every row the source item is PER_QUERY and the
 * source and target name the same application and entity. The table is built the same way on every
 * call, whatever upgrade version, database or script triggered it.
 */
package kd.mmc.pmpd.mservice.event.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class PermissionItemUpgradeService implements IUpgradeService  {

    private static final Log logger = LogFactory.getLog(PermissionItemUpgradeService.class);

    /**
     * Application and permission item ids used as row columns. PER_QUERY is the source item of
     * every row; the others appear only as targets.
     */
    public static String APP_PMPD = "25UOO50T1AI2";
    public static String PER_QUERY = "47150e89000000ac";
    public static String PER_MODIFY = "4715a0df000000ac";
    public static String PER_DELETE = "4715e1f1000000ac";
    public static String PER_PRINT = "4730fc9e000000ac";
    public static String PER_EXPORT = "4730fc9f000004ae";
    public static String PER_IMPORT = "4730fc9f000003ae";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Rows whose target is a literal id rather than a constant are kept as literals. Several
        // of those literals appear under both pmps_bismanage and pmps_businessmanage, so each
        // entity gets its own row.
        List<Object[]> old2NewPermMapList = Arrays.asList(
                new Object[]{APP_PMPD, "pmps_clue", PER_QUERY, APP_PMPD, "pmps_clue", PER_MODIFY, null},
                new Object[]{APP_PMPD, "pmps_clue", PER_QUERY, APP_PMPD, "pmps_clue", PER_DELETE, null},
                new Object[]{APP_PMPD, "pmps_clue", PER_QUERY, APP_PMPD, "pmps_clue", "51GOFMD0U3B3", null},
                new Object[]{APP_PMPD, "pmps_clue", PER_QUERY, APP_PMPD, "pmps_clue", "51GOBDSRSR4F", null},
                new Object[]{APP_PMPD, "pmps_cluemanagerkind", PER_QUERY, APP_PMPD, "pmps_cluemanagerkind", PER_IMPORT, null},
                new Object[]{APP_PMPD, "pmps_cluemanagerkind", PER_QUERY, APP_PMPD, "pmps_cluemanagerkind", PER_EXPORT, null},
                new Object[]{APP_PMPD, "pmps_clueget", PER_QUERY, APP_PMPD, "pmps_clueget", PER_IMPORT, null},
                new Object[]{APP_PMPD, "pmps_bismanage", PER_QUERY, APP_PMPD, "pmps_bismanage", "51GQCQ=+FA=U", null},
                new Object[]{APP_PMPD, "pmps_bismanage", PER_QUERY, APP_PMPD, "pmps_bismanage", "51GQIA3S8NUU", null},
                new Object[]{APP_PMPD, "pmps_bismanage", PER_QUERY, APP_PMPD, "pmps_bismanage", "51GQE/JC=Q0N", null},
                new Object[]{APP_PMPD, "pmps_bismanage", PER_QUERY, APP_PMPD, "pmps_bismanage", "51GQFEP8WVH8", null},
                new Object[]{APP_PMPD, "pmps_bismanage", PER_QUERY, APP_PMPD, "pmps_bismanage", "51GQY0+QKSM7", null},
                new Object[]{APP_PMPD, "pmps_bismanage", PER_QUERY, APP_PMPD, "pmps_bismanage", "51GQZZS0L6RQ", null},
                new Object[]{APP_PMPD, "pmps_bismanage", PER_QUERY, APP_PMPD, "pmps_bismanage", "51GR/JN77LN+", null},
                new Object[]{APP_PMPD, "pmps_businessofferplan", PER_QUERY, APP_PMPD, "pmps_businessofferplan", PER_IMPORT, null},
                new Object[]{APP_PMPD, "pmps_businessofferplan", PER_QUERY, APP_PMPD, "pmps_businessofferplan", PER_EXPORT, null},
                new Object[]{APP_PMPD, "pmps_businessoffer", PER_QUERY, APP_PMPD, "pmps_businessoffer", PER_EXPORT, null},
                new Object[]{APP_PMPD, "pmps_businessoffer", PER_QUERY, APP_PMPD, "pmps_businessoffer", PER_IMPORT, null},
                new Object[]{APP_PMPD, "pmps_businessmanage", PER_QUERY, APP_PMPD, "pmps_businessmanage", PER_IMPORT, null},
                new Object[]{APP_PMPD, "pmps_businessmanage", PER_QUERY, APP_PMPD, "pmps_businessmanage", PER_EXPORT, null},
                new Object[]{APP_PMPD, "pmps_businessmanage", PER_QUERY, APP_PMPD, "pmps_businessmanage", PER_PRINT, null},
                new Object[]{APP_PMPD, "pmps_businessmanage", PER_QUERY, APP_PMPD, "pmps_businessmanage", "51GQFEP8WVH8", null},
                new Object[]{APP_PMPD, "pmps_businessmanage", PER_QUERY, APP_PMPD, "pmps_businessmanage", "51GQY0+QKSM7", null},
                new Object[]{APP_PMPD, "pmps_businessmanage", PER_QUERY, APP_PMPD, "pmps_businessmanage", "51GR/JN77LN+", null},
                new Object[]{APP_PMPD, "pmps_businessmanage", PER_QUERY, APP_PMPD, "pmps_businessmanage", "51GQZZS0L6RQ", null},
                new Object[]{APP_PMPD, "pmps_businessmanage", PER_QUERY, APP_PMPD, "pmps_businessmanage", "51GQCQ=+FA=U", null},
                new Object[]{APP_PMPD, "pmps_businessmanage", PER_QUERY, APP_PMPD, "pmps_businessmanage", "51GQE/JC=Q0N", null},
                new Object[]{APP_PMPD, "pmps_businessmanage", PER_QUERY, APP_PMPD, "pmps_businessmanage", "51GYQOP6472E", null},
                new Object[]{APP_PMPD, "pmps_biscostestimate", PER_QUERY, APP_PMPD, "pmps_biscostestimate", PER_IMPORT, null},
                new Object[]{APP_PMPD, "pmps_biscostestimate", PER_QUERY, APP_PMPD, "pmps_biscostestimate", PER_EXPORT, null},
                new Object[]{APP_PMPD, "pmpd_project_spec", PER_QUERY, APP_PMPD, "pmpd_project_spec", "51H/YZC3Q3BZ", null},
                new Object[]{APP_PMPD, "pmpd_project_spec", PER_QUERY, APP_PMPD, "pmpd_project_spec", "51H00/I=LUX9", null},
                new Object[]{APP_PMPD, "pmpd_project_spec", PER_QUERY, APP_PMPD, "pmpd_project_spec", "51H0+KT=/WLM", null},
                new Object[]{APP_PMPD, "pmpd_specialbill", PER_QUERY, APP_PMPD, "pmpd_specialbill", PER_IMPORT, null},
                new Object[]{APP_PMPD, "pmpd_specialbill", PER_QUERY, APP_PMPD, "pmpd_specialbill", PER_EXPORT, null},
                new Object[]{APP_PMPD, "pmpd_project_meeting", PER_QUERY, APP_PMPD, "pmpd_project_meeting", PER_IMPORT, null},
                new Object[]{APP_PMPD, "pmpd_project_meeting", PER_QUERY, APP_PMPD, "pmpd_project_meeting", PER_EXPORT, null},
                new Object[]{APP_PMPD, "pmpd_template_report", PER_QUERY, APP_PMPD, "pmpd_template_report", PER_IMPORT, null},
                new Object[]{APP_PMPD, "pmpd_template_report", PER_QUERY, APP_PMPD, "pmpd_template_report", PER_EXPORT, null},
                new Object[]{APP_PMPD, "pmpd_workloadrpt", PER_QUERY, APP_PMPD, "pmpd_workloadrpt", PER_EXPORT, null},
                new Object[]{APP_PMPD, "pmps_businesstask", PER_QUERY, APP_PMPD, "pmps_businesstask", "51JEYNJJ+1MV", null},
                new Object[]{APP_PMPD, "pmpd_projectteam", PER_QUERY, APP_PMPD, "pmpd_projectteam", PER_IMPORT, null},
                new Object[]{APP_PMPD, "pmpd_estimatewkloadreport", PER_QUERY, APP_PMPD, "pmpd_estimatewkloadreport", PER_EXPORT, null}
        );

        UpgradeResult result = new UpgradeResult();
        // The level is set to warning before any outcome is known, so a successful result also
        // carries it.
        result.setEl("warning");

        try {
            // On success this start message stays as the log. The failure branch replaces it,
            // while the exception branch leaves it unchanged.
            result.setLog("Permission item upgrade service starts.");
            // Filled by the upgrade utility and read only when it reports failure, where it
            // becomes the error info.
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = AppendPermBySureAppEntPermItemUtil.upgrade(old2NewPermMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
                result.setLog("Permission item upgrade service finish.");
            }
        } catch (Exception e) {
            // An exception from building or running the upgrade becomes a failed result with the
            // exception message, instead of propagating to the caller. The full stack trace goes
            // only to the log.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = "An exception occurred in the permission item upgrade service.";
            logger.error(errorInfo + ExceptionUtils.getExceptionStackTraceMessage(e), e);
        }
        return result;
    }
}
