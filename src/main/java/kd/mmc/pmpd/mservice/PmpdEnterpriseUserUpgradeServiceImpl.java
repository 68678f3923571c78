/*
 * Replaces the enterprise internal manager reference, which points at a position record in scm
 * table t_pmbd_ep_hm_res_po, with the matching system user id in pmc project team tables.
 * getResIdToUserIdMap pairs each position id with the t_SEC_User id that has the same fnumber.
 * updateBusinessData then writes that user id into the sys column and zeroes the old column, for
 * both the entry table and the team header table. The multi-value table t_pmpd_projectteam_tm_ad
 * is handled separately: each matched row is copied, with the user id, into
 * T_PMPD_PROJECTTEAM_TM_ADS and then deleted. Positions without a same-numbered user are left
 * untouched everywhere.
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
import kd.bos.threads.ThreadPools;

/**
 * @Description 项目组成员，企业内部经理，转换实现类
 * 将设计不合理的，企业内部经理字段（关联企业hm职位信息）设置为（企业内部经理（系统用户））
 */
public class PmpdEnterpriseUserUpgradeServiceImpl implements IUpgradeService {

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// The conversion is handed to ThreadPools.executeOnce under a fixed key. The returned
		// UpgradeResult reports success without depending on how that task ends.
		ThreadPools.executeOnce("PmpdEnterpriseUserUpgradeServiceImpl", new Runnable() {

			@Override
			public void run() {
				// 获取 关联id-系统用户id 映射
				Map<Long, Long> resIdToUserIdMap = getResIdToUserIdMap();
				// With no position-to-user pairs there is nothing to convert, so no pmc table is
				// read or written.
				if (resIdToUserIdMap.size() > 0) {
					// 建基
					DBRoute pmc = DBRoute.of("pmc");
					//t_pmbd_pjhmresplrope分录
					updateBusinessData(pmc, resIdToUserIdMap, "fdetailid", "fenterprisehmrespo", "fenterprisehmresposys",
							"t_pmbd_pjhmresplrope");
					// 成员分录产品分配需要特殊处理
					SqlBuilder sqlBuilder = new SqlBuilder();
					sqlBuilder.append("select fpkid, fentryid, fbasedataid from t_pmpd_projectteam_tm_ad");
					try (DataSet ds = DB.queryDataSet(PmpdEnterpriseUserUpgradeServiceImpl.class.getName(), pmc, sqlBuilder)) {
						for (Row row : ds) {
							// Only rows whose fbasedataid maps to a user are moved, and all others
							// stay in the old table. The insert runs before the delete, so a
							// failure between them leaves a duplicate rather than losing the
							// value.
							if (resIdToUserIdMap.containsKey(row.getLong("fbasedataid"))) {
								// 有对应的系统用户，则插入这行数据
								SqlBuilder insertSqlBuilder = new SqlBuilder();
								insertSqlBuilder.append("insert into T_PMPD_PROJECTTEAM_TM_ADS (fpkid, fentryid, fbasedataid) values (?,?,?)",
										row.getLong("fpkid"), row.getLong("fentryid"), resIdToUserIdMap.get(row.getLong("fbasedataid")));
								DB.execute(pmc, insertSqlBuilder);
								// 删除之前的数据
								SqlBuilder deleteSqlBuilder = new SqlBuilder();
								deleteSqlBuilder.append("delete from t_pmpd_projectteam_tm_ad where fpkid = ? and fentryid = ? and fbasedataid = ?",
										row.getLong("fpkid"), row.getLong("fentryid"),row.getLong("fbasedataid"));
								DB.execute(pmc, deleteSqlBuilder);
							}
						}
					}
					// 成员单据头
					updateBusinessData(pmc, resIdToUserIdMap, "fdetailid", "fenterprisehmrespo", "fenterprisehmresposys",
							"t_pmpd_projectteam_pe");
				}
			}
		});
		UpgradeResult upgradeResult = new UpgradeResult();
		upgradeResult.setSuccess(true);
		return upgradeResult;
	}

	private void updateBusinessData(DBRoute dbRoute, Map<Long, Long> resIdToUserIdMap, String fid, String fres,
			String fnewfield, String table) {
		Map<Long,List<Object>> updateMap = new HashMap<>(16);
		// 查询数据
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Only nonzero references are read, so rows an earlier run already converted (old field
		// set to 0) are skipped. Detail ids from column 0 are grouped under the position id from
		// column 1.
		sqlBuilder.append("select  " + fid + ", " + fres + " from " + table + " where " + fres + " != ?", 0L);
		try (DataSet ds = DB.queryDataSet(PmpdEnterpriseUserUpgradeServiceImpl.class.getName(), dbRoute, sqlBuilder)) {
			for (Row row : ds) {
				List<Object> detailIdList = updateMap.computeIfAbsent(row.getLong(1), k -> new ArrayList<>(16));
				detailIdList.add(row.getLong(0));
			}
		}
		// 更新数据
		if (updateMap.size() != 0) {
			for (Map.Entry<Long, List<Object>> updateEntry : updateMap.entrySet()) {
				Long resId = updateEntry.getKey();
				if (resIdToUserIdMap.containsKey(resId)) {
					SqlBuilder updateSqlBuilder = new SqlBuilder();
					// Each position id gets one update: the sys field takes the mapped user id,
					// the old field is set to 0, and appendIn limits the update to the detail ids
					// collected for that position.
					updateSqlBuilder.append("update " + table + " set " + fnewfield + " = ? , " + fres + " = ? where ",
							resIdToUserIdMap.get(resId), 0L);
					updateSqlBuilder.appendIn(fid, updateEntry.getValue());
					DB.execute(dbRoute, updateSqlBuilder);
				}
			}
		}
	}

	private static Map<Long, Long> getResIdToUserIdMap() {
		Map<Long, Long> resToUserMap = new HashMap<>(1);
		// 根据number找到scm的企业内部经理关联信息（hm职位）的id，然后通过t_sec_user查询对应的系统用户sys的id
		DBRoute scmDbRoute = DBRoute.of("scm");
		// find res
		SqlBuilder enterSqlBuilder = new SqlBuilder();
		// Zero ids are excluded. When several positions share a number, only the first one read is
		// kept.
		enterSqlBuilder.append("select fid, fnumber from t_pmbd_ep_hm_res_po where fid != ?", 0L);
		Map<String, Long> numberToResMap = new HashMap<>(16);
		try (DataSet ds = DB.queryDataSet(PmpdProjectManagerUpgradeServiceImpl.class.getName() + "queryenter", scmDbRoute,
				enterSqlBuilder)) {
			for (Row row : ds) {
				if (!numberToResMap.containsKey(row.getString("fnumber"))) {
					numberToResMap.put(row.getString("fnumber"), row.getLong("fid"));
				}
			}
		}
		// 用sys 企业编号去查找用户
		if (numberToResMap.size() > 0) {
			DBRoute sysDbRoute = DBRoute.of("sys");
			SqlBuilder userSqlBuilder = new SqlBuilder();
			userSqlBuilder.append("select fid, fnumber from t_SEC_User where ");
			// Users are looked up in the sys route by the collected numbers. If a number repeats
			// among users, the first fid read wins.
			userSqlBuilder.appendIn("fnumber ", numberToResMap.keySet().toArray(new String[0]));
			Map<String, Long> userNumberToIdMap = new HashMap<>(16);
			try (DataSet ds = DB.queryDataSet(PmpdProjectManagerUpgradeServiceImpl.class.getName() + "queryuser", sysDbRoute,
					userSqlBuilder)) {
				for (Row row : ds) {
					if (!userNumberToIdMap.containsKey(row.getString("fnumber"))) {
						userNumberToIdMap.put(row.getString("fnumber"), row.getLong("fid"));
					}
				}
			}
            //对map进行整合
            for (Map.Entry<String, Long> numberToResEntry : numberToResMap.entrySet()) {
                // Numbers with no matching user produce no map entry, so those positions are never
                // converted.
                if (userNumberToIdMap.containsKey(numberToResEntry.getKey())) {
                    resToUserMap.put(numberToResEntry.getValue(), userNumberToIdMap.get(numberToResEntry.getKey()));
                }
            }
		}
		return resToUserMap;
	}
}
