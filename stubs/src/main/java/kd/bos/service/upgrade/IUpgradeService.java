/*
 * Stand-in for the host platform's IUpgradeService: the hooks that a patch upgrade calls before
 * and after it runs an SQL file. A service overrides the one it needs; the other returns null.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }
}
