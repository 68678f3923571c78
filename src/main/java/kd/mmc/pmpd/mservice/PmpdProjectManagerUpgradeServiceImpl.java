/*
 * Moves project manager references on t_pmpd_approval from an assigned manager info id to a system
 * user id. It groups approval fids by their nonzero fpjmanagerid in pmc, then reads fpjmguserid
 * for those ids from t_pmpd_asspjmginfo in scm. For each manager found, it sets fpjmanagersys to
 * the user id and fpjmanagerid to 0.
 */
package kd.mmc.pmpd.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PmpdProjectManagerUpgradeServiceImpl implements IUpgradeService {

	/**
	 * 补丁升级时升级内核后，执行sql前操作
	 *
	 * @param ver 版本号
	 * @param iteration 迭代版本
	 * @param dbKey route
	 * @param sqlFileName sql文件名
	 * @return upgradeResult
	 */
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		//更新单据审批
		updateApprovalMangere();
		// Success is set unconditionally once updateApprovalMangere returns.
		UpgradeResult upgradeResult = new UpgradeResult();
		upgradeResult.setSuccess(true);
		return upgradeResult;
	}

	private void updateApprovalMangere() {
		// 查询建基数据
		DBRoute dbRoute = DBRoute.of("pmc");
		DBRoute scmDbRoute = DBRoute.of("scm");
		Map<Long,List<Object>> updateMap = new HashMap<>(16);
		// 查询数据
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Zeroed ids are filtered out, so approvals converted by an earlier run are skipped.
		sqlBuilder.append("select fid, fpjmanagerid from t_pmpd_approval where fpjmanagerid != ?", 0L);
		try (DataSet ds = DB.queryDataSet(PmpdProjectManagerUpgradeServiceImpl.class.getName(), dbRoute, sqlBuilder)) {
			for (Row row : ds) {
				List<Object> approvalIdList = updateMap.computeIfAbsent(row.getLong(1), k -> new ArrayList<>(16));
				approvalIdList.add(row.getLong(0));
			}
		}
		// 更新数据
		if (updateMap.size() != 0) {
			// find sys user id
			SqlBuilder managerSqlBuilder = new SqlBuilder();
			managerSqlBuilder.append("select fid, fpjmguserid from t_pmpd_asspjmginfo where ");
			managerSqlBuilder.appendIn("fid", updateMap.keySet().toArray(new Long[0]));
			Map<Long, Long> managerToUserMap = new HashMap<>(16);
			try (DataSet ds = DB.queryDataSet(PmpdProjectManagerUpgradeServiceImpl.class.getName() + "querymanager", scmDbRoute,
					managerSqlBuilder)) {
				for (Row row : ds) {
					managerToUserMap.put(row.getLong("fid"), row.getLong("fpjmguserid"));
				}
			}
			// update approval
			for (Map.Entry<Long, Long> managerToUserEntry : managerToUserMap.entrySet()) {
				Long managerId = managerToUserEntry.getKey();
				SqlBuilder updateSqlBuilder = new SqlBuilder();
				updateSqlBuilder.append("update t_pmpd_approval set fpjmanagersys = ?, fpjmanagerid = ? where",
						managerToUserEntry.getValue(), 0L);
				updateSqlBuilder.appendIn("fid", updateMap.get(managerId));
				DB.execute(dbRoute, updateSqlBuilder);
			}
		}
	}
}
