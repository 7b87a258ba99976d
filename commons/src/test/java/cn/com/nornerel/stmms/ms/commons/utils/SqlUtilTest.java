package cn.com.nornerel.stmms.ms.commons.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * 原生sql：拼接、占位符绑定、按列别名取值（MariaDB）
 */
public class SqlUtilTest {

    private static SqlUtil sqlUtil;

    @BeforeClass
    public static void setUp() {
        DriverManagerDataSource ds = new DriverManagerDataSource(
                "jdbc:mariadb://127.0.0.1:3306/stmms_test_commons?createDatabaseIfNotExist=true", "root", "");
        ds.setDriverClassName("org.mariadb.jdbc.Driver");
        sqlUtil = new SqlUtil();
        sqlUtil.jdbcTemplate = new JdbcTemplate(ds);
        // Dropping first lets reruns start from an empty table.
        sqlUtil.jdbcTemplate.execute("DROP TABLE IF EXISTS sql_util_t");
        sqlUtil.jdbcTemplate.execute("CREATE TABLE sql_util_t (work_id BIGINT, name VARCHAR(20), `level` VARCHAR(2), "
                + "is_sample BIT(1), create_time VARCHAR(20))");
        // 'O''Brien' stores a name with a single quote, so the tests can check that quote doubling
        // round-trips.
        sqlUtil.jdbcTemplate.execute("INSERT INTO sql_util_t VALUES (7, 'O''Brien', 'A', 1, '2020-01-01'), "
                + "(7, 'x', 'A', 0, '2020-02-01'), (7, 'y', 'B', 0, '2020-03-01'), (8, 'z', 'A', 0, '2020-01-01')");
    }

    @Test
    public void builtSqlRunsWithAliasKeys() {
        // The Long 7L stays unquoted, and the string is quoted with its quote doubled.
        String sql = sqlUtil.sqlPrint("SELECT t.`level`, count(1), t.name AS userName, t.is_sample AS isSample "
                + "FROM sql_util_t t WHERE t.work_id = ? AND t.name <> ?", 7L, "O'Brien");
        assertEquals("SELECT t.`level`, count(1), t.name AS userName, t.is_sample AS isSample "
                + "FROM sql_util_t t WHERE t.work_id = 7 AND t.name <> 'O''Brien'", sql);
        // Trace: work_id 7 and name not O'Brien leaves x (2020-02-01, A) and y (2020-03-01, B).
        // Then >= 2020-01-15 and < 2020-03-01 drops y, leaving one row. The comparison is on text,
        // which works because the dates are yyyy-MM-dd strings.
        sql = sqlUtil.sqlConditionAnd(sql, new String[]{"t.create_time", "t.create_time"},
                new String[]{"2020-01-15", "2020-03-01"}, new String[]{">=", "<"});
        sql = sqlUtil.sqlGroupBy(sql, "t.`level`");

        List list = sqlUtil.execSqlForMap(sql);
        assertEquals(1, list.size());
        Map row = (Map) list.get(0);
        // An unaliased column is keyed by its bare name, without table prefix or backticks, and an
        // expression is keyed by its own text, such as count(1).
        assertEquals("A", row.get("level"));
        assertEquals("1", String.valueOf(row.get("count(1)")));
        assertEquals("x", row.get("userName"));
        // The driver reads BIT(1) back as a Boolean.
        assertEquals(Boolean.FALSE, row.get("isSample"));

        // sqlUnionAll's trailing space lets the second SELECT be appended directly, giving two
        // rows.
        List union = sqlUtil.execSqlForMap(sqlUtil.sqlUnionAll("SELECT 1 AS n") + "SELECT 2 AS n");
        assertEquals(2, union.size());
        // 调用方会向结果追加
        List empty = sqlUtil.execSqlForMap("SELECT * FROM sql_util_t WHERE work_id = 0");
        // Fails if the returned list cannot be modified.
        empty.add(new HashMap<>());
        assertEquals(1, empty.size());
    }

    @Test
    public void nativeParamsBindInOrder() {
        List byLong = sqlUtil.execSqlForMapNative(
                "SELECT count(*) AS seq FROM sql_util_t WHERE work_id = ?", 8L);
        // Only z has work_id 8, so the count is 1; it is compared as text because the driver's
        // numeric type is not fixed here.
        assertEquals("1", String.valueOf(((Map) byLong.get(0)).get("seq")));

        List byArray = sqlUtil.execSqlForMapNative("SELECT name AS result, is_sample AS isSample FROM sql_util_t "
                + "WHERE work_id = ? AND `level` = ? AND name = ?", new Object[]{7L, "A", "O'Brien"});
        assertEquals(1, byArray.size());
        assertEquals(Boolean.TRUE, ((Map) byArray.get(0)).get("isSample"));
        // No row has work_id 9, so the list is empty rather than null.
        assertTrue(sqlUtil.execSqlForMapNative("SELECT 1 FROM sql_util_t WHERE work_id = ?", 9L).isEmpty());
    }
}
