/*
 * Serves per-marker quality statistics for one work over REST under api/quality. levelsPropReport
 * runs one native SQL query per level of the work and returns, for each level, the percentage of
 * every marker's level-stage tasks that ended with that level. The other three reports first load
 * the mark tasks matching a JPA Specification to find the distinct markers, then total mark_log
 * rows for those markers by operation type. distinctCommon then adds a zero row for each marker
 * with no log rows and sorts the result by user name. Subject, area code and a time range are
 * optional filters throughout.
 */
package cn.com.nornerel.stmms.ms.admin.api;

import cn.com.nornerel.stmms.ms.commons.utils.SqlUtil;
import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.MarkLogOperType;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/quality")
public class QualityAnalyseController {

	@Autowired
	private LevelRepo levelRepo;
	@Autowired
	private SqlUtil sqlUtil;

	@Autowired
	MarkTaskRepo markTaskRepo;

	/**
	 * 技术检验报告
	 * 
	 * @param workId
	 * @param subject
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "levelsPropReport", method = RequestMethod.GET)
	public Object levelsPropReport(@RequestParam Long workId, @RequestParam(required = false) Subject subject,
			@RequestParam(required = false) String areaCode, @RequestParam(required = false) String startTime,
			@RequestParam(required = false) String endTime) {
		// One entry per level of the work, each a map of name (the level code) and data
		// (per-marker rows).
		List fList = new ArrayList<>();
		List<Level> levels = this.levelRepo.findByWorkId(workId);
		levels.forEach(l -> {
			// The SQL is rebuilt for each level because the level code is embedded in the
			// SUM(IF(...)) expression.
			StringBuffer sql = new StringBuffer();
			sql.append("  SELECT                                                        ");
			sql.append("      mu.id markerId,                                           ");
			sql.append("      mu.name markerName,                                       ");
			// Because of the LEFT JOIN, a marker with no matching task still yields one row:
			// mt.result is NULL, so IF gives 0 and levelCount is 0, while COUNT(1) still counts
			// that row, so total is 1.
			sql.append("      SUM(IF(mt.result = '" + l.getCode() + "', 1, 0)) levelCount,  ");
			sql.append("      COUNT(1) total                                            ");
			sql.append("  FROM                                                          ");
			sql.append("      mark_user mu                                              ");
			sql.append("          LEFT JOIN                                             ");
			sql.append("      (SELECT                                                   ");
			sql.append("          m.*                                                     ");
			sql.append("      FROM                                                      ");
			sql.append("          mark_task m                                           ");
			sql.append("          left join paper p on m.paper_id = p.id                ");
			sql.append("      WHERE                                                     ");
			// The stage column is compared with the enum ordinal, so reordering the MarkStage
			// constants changes which rows match.
			sql.append("          stage = " + MarkStage.LEVEL.ordinal() + "             ");

			// These filters sit inside the joined subquery, so they narrow the tasks counted, not
			// the markers listed; a marker with no tasks in range still appears, with prop 0.
			if (!Objects.isNull(areaCode)) {
				sql.append(" and p.area_code = '" + escapeSql(areaCode) + "'");
			}
			if (!Objects.isNull(startTime)) {
				sql.append(" and m.updated_on >= '" + escapeSql(startTime) + "'");
			}
			if (!Objects.isNull(endTime)) {
				sql.append(" and m.updated_on <= '" + escapeSql(endTime) + "'");
			}

			// A task is joined to a marker only when work, subject and marker id all agree.
			sql.append("          ) mt ON mu.work_id = mt.work_id                       ");
			sql.append("          AND mu.subject = mt.subject                           ");
			sql.append("          AND mu.id = mt.marker_id                              ");
			sql.append("  WHERE                                                         ");
			sql.append("      mu.work_id = " + workId);
			if (Objects.nonNull(subject))
				sql.append(" AND mu.subject = '" + subject.toString() + "' ");
			// Only users with role MARKER are reported.
			sql.append("          AND mu.role = 'MARKER'                                ");
			sql.append("  GROUP BY mu.id , mu.name                                      ");
			sql.append("  ORDER BY mu.id                                                ");

			// Each row is a map keyed by the column aliases above.
			List list = sqlUtil.execSqlForMap(sql.toString());

			Map map = new HashMap<>();
			List<Map> data = new ArrayList<>();
			map.put("name", l.getCode());
			for (Object row : list) {
				Map m = (Map) row;
				// Going through toString accepts whatever numeric type the driver returns, as long
				// as its text is an integer.
				BigDecimal levelCount = BigDecimal.valueOf(Long.parseLong(m.get("levelCount").toString()));
				BigDecimal total = BigDecimal.valueOf(Long.parseLong(m.get("total").toString()));
				// The zero check avoids division by zero; otherwise the ratio is rounded half-up
				// to 4 places. Example: levelCount 3, total 8 gives 0.3750, stored as prop 37.5.
				BigDecimal propBig = BigDecimal.ZERO.compareTo(total) == 0 ? BigDecimal.ZERO
						: levelCount.divide(total, 4, BigDecimal.ROUND_HALF_UP);
				double prop = propBig.doubleValue();
				Map temp = new HashMap<>();
				temp.put("markerId", m.get("markerId"));
				temp.put("markerName", m.get("markerName"));
				temp.put("prop", prop * 100);
				data.add(temp);
			}

			// Sorts the rows by markerId, parsed as a number.
			Collections.sort(data, Comparator.comparing(o -> Long.valueOf(o.get("markerId").toString())));
			map.put("data", data);

			fList.add(map);

		});
		return fList;
	}

	/**
	 * 申请复核数量与人数统计报表
	 * 
	 * @param workId
	 * @param subject
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "callbackReport", method = RequestMethod.GET)
	public List callbackReport(@RequestParam Long workId, @RequestParam(required = false) Subject subject,
			@RequestParam(required = false) String areaCode, @RequestParam(required = false) String startTime,
			@RequestParam(required = false) String endTime) {
		// Stays empty when no mark task matches, so the caller then gets an empty list.
		List list = new ArrayList();

		// workId is always required; subject and areaCode are added only when given, the area
		// being read through the task's paper. The time range is not applied here, only to the
		// mark_log query.
		Specification<MarkTask> specification = (root, query, builder) -> {
			List<Predicate> predicates = new ArrayList<>();
			predicates.add(builder.equal(root.get("workId"), workId));

			if (Objects.nonNull(subject)) {
				predicates.add(builder.equal(root.get("subject"), subject));
			}
			if (Objects.nonNull(areaCode)) {
				predicates.add(builder.equal(root.get("paper").get("areaCode"), areaCode));
			}
			return builder.and(predicates.toArray(new Predicate[predicates.size()]));
		};
		// 查询条件
		List<MarkTask> markTasks = markTaskRepo.findAll(specification);
		// Skipping the empty case also keeps the query from being built with an empty IN () list.
		if (Objects.nonNull(markTasks) && markTasks.size() > 0) {

			// 删除list 中重复数据
			Map<Long, MarkTask> markerMap = markTasks.stream()
					.collect(Collectors.toMap(MarkTask::getMarkerId, Function.identity(), (dto1, dto2) -> dto1));
			// Order follows the map's iteration order, which does not matter because
			// distinctCommon sorts the result.
			List<Long> markerIdList = markerMap.values().stream().map(i -> i.getMarkerId())
					.collect(Collectors.toList());

			// Example: ids 5 and 9 become "5,9" for the IN clause; the ids are numbers, so they
			// need no quotes.
			String markerIds = StringUtils.join(markerIdList.toArray(), ",");

			// BETWEEN is inclusive, so every operation type whose id lies from
			// SYSTEM_CALLBACK_LEVEl's id up to HANDLE_LEVEl's id is counted, not only those two.
			String sql = new StringBuffer(
					"select t.create_user_name as userName, count(t.create_user_id) as sumCount,t.create_user_id as userId from mark_log t where t.oper_type BETWEEN ")
							.append(MarkLogOperType.SYSTEM_CALLBACK_LEVEl.getId()).append(" and ")
							.append(MarkLogOperType.HANDLE_LEVEl.getId()).append(" and t.create_user_id in (").append(markerIds)
							.append(")").toString();

			// The start and end times filter the log's create_time and are escaped before being
			// handed to sqlUtil.
			if (Objects.nonNull(startTime)) {
				sql = this.sqlUtil.sqlConditionAnd(sql, new String[] { "t.create_time" },
						new String[] { escapeSql(startTime) }, new String[] { ">=" });
			}

			if (Objects.nonNull(endTime)) {
				sql = this.sqlUtil.sqlConditionAnd(sql, new String[] { "t.create_time" },
						new String[] { escapeSql(endTime) }, new String[] { "<=" });
			}

			sql = this.sqlUtil.sqlGroupBy(sql, "t.create_user_id");
			list = this.sqlUtil.execSqlForMap(sql);
			// Markers without log rows get a zero row here, and the list comes back sorted by
			// name.
			list = distinctCommon(list, markerIdList, markerMap);
		}

		return list;
	}

	/**
	 * 分差异报表
	 * 
	 * @param workId
	 * @param subject
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "distanceReport", method = RequestMethod.GET)
	public List distanceReport(@RequestParam Long workId, @RequestParam(required = false) Subject subject,
			@RequestParam(required = false) String areaCode, @RequestParam(required = false) String startTime,
			@RequestParam(required = false) String endTime) {
		List list = new ArrayList();

		Specification<MarkTask> specification = (root, query, builder) -> {
			List<Predicate> predicates = new ArrayList<>();
			predicates.add(builder.equal(root.get("workId"), workId));
			if (Objects.nonNull(subject)) {
				predicates.add(builder.equal(root.get("subject"), subject));
			}
			if (Objects.nonNull(areaCode)) {
				predicates.add(builder.equal(root.get("paper").get("areaCode"), areaCode));
			}
			return builder.and(predicates.toArray(new Predicate[predicates.size()]));
		};
		List<MarkTask> markTasks = markTaskRepo.findAll(specification);
		if (Objects.nonNull(markTasks) && markTasks.size() > 0) {
			// 删除list 中重复数据
			Map<Long, MarkTask> markerMap = markTasks.stream()
					.collect(Collectors.toMap(MarkTask::getMarkerId, Function.identity(), (dto1, dto2) -> dto1));
			List<Long> markerIdList = markerMap.values().stream().map(i -> i.getMarkerId())
					.collect(Collectors.toList());

			String markerIds = StringUtils.join(markerIdList.toArray(), ",");

			// Here sumCount is the sum of oper_data_after over LEVEl_DIFFERENCE entries, not a row
			// count.
			String sql = new StringBuffer(
					"select t.create_user_name as userName, sum(t.oper_data_after) as sumCount,t.create_user_id as userId from mark_log t where t.oper_type = ")
							.append(MarkLogOperType.LEVEl_DIFFERENCE.getId()).append(" and t.create_user_id in (")
							.append(markerIds).append(")").toString();

			if (Objects.nonNull(startTime)) {
				sql = this.sqlUtil.sqlConditionAnd(sql, new String[] { "t.create_time" },
						new String[] { escapeSql(startTime) }, new String[] { ">=" });
			}

			if (Objects.nonNull(endTime)) {
				sql = this.sqlUtil.sqlConditionAnd(sql, new String[] { "t.create_time" },
						new String[] { escapeSql(endTime) }, new String[] { "<=" });
			}

			sql = this.sqlUtil.sqlGroupBy(sql, "t.create_user_id");
			list = this.sqlUtil.execSqlForMap(sql);
			list = distinctCommon(list, markerIdList, markerMap);
		}

		return list;
	}


	/**
	 * 偏差报表
	 * 
	 * @param workId
	 * @param subject
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "deviationReport", method = RequestMethod.GET)
	public List deviationReport(@RequestParam Long workId, @RequestParam(required = false) Subject subject,
			@RequestParam(required = false) String areaCode, @RequestParam(required = false) String startTime,
			@RequestParam(required = false) String endTime) {
		List list = new ArrayList();

		Specification<MarkTask> specification = (root, query, builder) -> {
			List<Predicate> predicates = new ArrayList<>();
			predicates.add(builder.equal(root.get("workId"), workId));
			if (Objects.nonNull(subject)) {
				predicates.add(builder.equal(root.get("subject"), subject));
			}
			if (Objects.nonNull(areaCode)) {
				predicates.add(builder.equal(root.get("paper").get("areaCode"), areaCode));
			}
			return builder.and(predicates.toArray(new Predicate[predicates.size()]));
		};
		List<MarkTask> markTasks = markTaskRepo.findAll(specification);
		if (Objects.nonNull(markTasks) && markTasks.size() > 0) {
			// 删除list 中重复数据
			Map<Long, MarkTask> markerMap = markTasks.stream()
					.collect(Collectors.toMap(MarkTask::getMarkerId, Function.identity(), (dto1, dto2) -> dto1));
			List<Long> markerIdList = markerMap.values().stream().map(i -> i.getMarkerId())
					.collect(Collectors.toList());

			String markerIds = StringUtils.join(markerIdList.toArray(), ",");

			// Same shape as distanceReport, but it sums oper_data_after over LEVEl_DEVIATION
			// entries.
			String sql = new StringBuffer(
					"select t.create_user_name as userName, sum(t.oper_data_after) as sumCount,t.create_user_id as userId from mark_log t where t.oper_type = ")
							.append(MarkLogOperType.LEVEl_DEVIATION.getId()).append(" and t.create_user_id in (")
							.append(markerIds).append(")").toString();

			if (Objects.nonNull(startTime)) {
				sql = this.sqlUtil.sqlConditionAnd(sql, new String[] { "t.create_time" },
						new String[] { escapeSql(startTime) }, new String[] { ">=" });
			}

			if (Objects.nonNull(endTime)) {
				sql = this.sqlUtil.sqlConditionAnd(sql, new String[] { "t.create_time" },
						new String[] { escapeSql(endTime) }, new String[] { "<=" });
			}

			sql = this.sqlUtil.sqlGroupBy(sql, "t.create_user_id");
			list = this.sqlUtil.execSqlForMap(sql);
			list = distinctCommon(list, markerIdList, markerMap);
		}

		return list;
	}

	/**
	 * 去重公共方法
	 * 
	 * @param list
	 * @param markerIdList
	 * @return
	 */
	public List distinctCommon(List list, List<Long> markerIdList, Map<Long, MarkTask> markerMap) {
		// When list is null, no padding rows are added.
		if (Objects.nonNull(list)) {
			// The userId values are read through String.valueOf, so any numeric type from the
			// query parses.
			List<Long> dataIdList = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				Map map = (Map) list.get(i);
				dataIdList.add(Long.parseLong(String.valueOf(map.get("userId"))));
			}
			// These are the markers that have no row in the query result. contains is linear, so
			// the check costs markers times rows.
			List<Long> distinctIdList = markerIdList.stream().filter(item -> !dataIdList.contains(item))
					.collect(Collectors.toList());
			if (Objects.nonNull(distinctIdList) && distinctIdList.size() > 0) {
				for (Long l : distinctIdList) {
					Map map = new HashMap<>();
					// The lookup always finds a task, because markerIdList was built from
					// markerMap's values. Example: markers 5 and 9, with rows only for 5, adds
					// {userName: 9's marker name, sumCount: 0, userId: 9}. Rows are appended to
					// the list passed in, so that list must accept add.
					map.put("userName", markerMap.get(l).getMarkerName());
					map.put("sumCount", 0);
					map.put("userId", l);
					list.add(map);
				}
			}
		}
		// 重新排序
		Collections.sort(list, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				// String.valueOf turns a null name into "null", and compareTo orders by UTF-16
				// code units, not by locale collation.
				String o1Value = String.valueOf(o1.get("userName"));
				String o2Value = String.valueOf(o2.get("userName"));
				return o1Value.compareTo(o2Value);
			}
		});
		return list;
	}

	// Escapes a value for use inside a single-quoted SQL string literal
	private static String escapeSql(String value) {
		// Each backslash becomes two and each single quote becomes two, e.g. O'Neil becomes
		// O''Neil. A null value throws, so callers pass only non-null values.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
