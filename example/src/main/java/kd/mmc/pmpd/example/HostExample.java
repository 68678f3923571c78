/*
 * Does the host platform's part for a try: with the stand-in's settings as system properties
 * (pmpd.data, pmpd.db.ROUTE, pmpd.userId, pmpd.ext.CASE_NAME), it creates the real service
 * classes, calls them as the platform would and prints what each returns.
 */
package kd.mmc.pmpd.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.mmc.pmpd.mservice.BudgetBillSyncServiceImpl;
import kd.mmc.pmpd.mservice.api.BudgetBillSyncService;
import kd.mmc.pmpd.mservice.dtx.XbudgetBillAuditServiceImpl;

/**
 * Each run handles one command from args[0]. For sync and audit the remaining arguments are bill
 * ids. For upgrade they are a class name followed by up to four hook arguments.
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        // With no arguments the command is the empty string, so no branch matches and only the
        // usage line is printed.
        String command = args.length > 0 ? args[0] : "";
        List<Long> ids = new ArrayList<>();
        // Upgrade is left out because its second argument is a class name. For sync and audit,
        // every argument after the first must parse as a long, or Long.valueOf throws
        // NumberFormatException before any service is called.
        if (!"upgrade".equals(command)) {
            Arrays.stream(args).skip(1).forEach(id -> ids.add(Long.valueOf(id)));
        }
        if ("sync".equals(command)) {
            BudgetBillSyncService service = new BudgetBillSyncServiceImpl();
            // The ids are copied into a new list because the service takes List<Object>, and a
            // List<Long> cannot be passed there directly.
            System.out.println("sync: " + service.syncBudgetBillPhaseAndTotals(new ArrayList<>(ids), new HashMap<>()));
        } else if ("audit".equals(command)) {
            CommonParam param = new CommonParam();
            // The audit tests show that the service does nothing when ids or entityName is
            // missing, so all three keys are set here.
            param.put("ids", ids);
            param.put("entityName", "pmpd_xbudgetbill");
            param.put("operateKey", "audit");
            System.out.println("audit: " + new XbudgetBillAuditServiceImpl().execute(param, null));
        } else if ("upgrade".equals(command) && args.length > 1) {
            // The named class must implement IUpgradeService and have an accessible no-argument
            // constructor. Otherwise the reflective calls throw, and main ends with that
            // exception.
            IUpgradeService service = (IUpgradeService) Class.forName(args[1]).getDeclaredConstructor().newInstance();
            // copyOfRange pads with nulls past the end of args. With only a class name, all four
            // hook arguments are null. With "upgrade X 1 1", a[2] and a[3] are null.
            String[] a = Arrays.copyOfRange(args, 2, 6);
            // Both hooks run on the same instance, before-hook first, so any state the first hook
            // leaves in the instance is still there for the second.
            print("before", service.beforeExecuteSqlWithResult(a[0], a[1], a[2], a[3]));
            print("after", service.afterExecuteSqlWithResult(a[0], a[1], a[2], a[3]));
            // a service may hand its work to a thread of its own: let it finish
            Thread[] threads = new Thread[Thread.activeCount() + 8];
            // With false, enumerate fills only this thread group, not its subgroups. It returns
            // how many slots it filled, so the loop walks down from the last filled slot.
            for (int i = Thread.currentThread().getThreadGroup().enumerate(threads, false) - 1; i >= 0; i--) {
                if (threads[i] != Thread.currentThread() && !threads[i].isDaemon()) {
                    threads[i].join();
                }
            }
        } else {
            System.out.println("usage: sync ID... | audit ID... | upgrade CLASS [ver iteration dbKey sqlFileName]");
        }
    }

    /**
     * A null result prints "none" instead of calling the getters on it.
     */
    private static void print(String hook, UpgradeResult result) {
        System.out.println(hook + ": " + (result == null ? "none" : "success=" + result.isSuccess() + ", level="
                + result.getEl() + ", log=" + result.getLog() + ", errorInfo=" + result.getErrorInfo()));
    }
}
