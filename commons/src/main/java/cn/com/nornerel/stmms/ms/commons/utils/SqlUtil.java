/*
 * Runs native SQL through JdbcTemplate and returns each row as a map, and builds SQL text by plain
 * string concatenation. sqlPrint inlines parameters into ? placeholders. sqlUnionAll, sqlGroupBy
 * and sqlConditionAnd append clauses to a SQL string that the caller then passes to execSqlForMap.
 */
package cn.com.nornerel.stmms.ms.commons.utils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * @Description: 原生sql执行与拼接
 */
@Component
public class SqlUtil {

    /**
     * The field is package-visible, so the tests assign a JdbcTemplate to it directly without
     * Spring.
     */
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * 执行完整sql，每行一个 Map，key 为列别名
     */
    public List execSqlForMap(String sql) {
        // queryForList gives one map per row, keyed by column label. The test appends to the
        // returned list, so callers rely on it being modifiable.
        return jdbcTemplate.queryForList(sql);
    }

    /**
     * 执行带 ? 占位符的sql，参数按顺序绑定
     */
    public List execSqlForMapNative(String sql, Object... params) {
        // The params are bound by JDBC in order. An Object[] passed here becomes the varargs array
        // itself, so each element binds to one ?.
        return jdbcTemplate.queryForList(sql, params);
    }

    /**
     * 按顺序将参数填入 ? 占位符，返回完整sql
     */
    public String sqlPrint(String sql, Object... params) {
        // Walks the SQL one character at a time. Each ? takes the next parameter while any remain.
        // Surplus ? marks are kept as they are, and surplus parameters are ignored. Every ?
        // counts, even one inside a quoted literal.
        StringBuilder sb = new StringBuilder();
        int p = 0;
        for (char c : sql.toCharArray()) {
            if (c == '?' && p < params.length) {
                Object param = params[p++];
                if (param == null) {
                    // A null parameter becomes the keyword NULL without quotes.
                    sb.append("NULL");
                } else if (param instanceof Number || param instanceof Boolean) {
                    // Numbers and Booleans are written with toString and no quotes; for example 7L
                    // becomes 7 and Boolean.TRUE becomes true.
                    sb.append(param);
                } else {
                    // Any other value goes through String.valueOf, with each backslash doubled and
                    // each single quote doubled, and is wrapped in single quotes. For example
                    // O'Brien becomes 'O''Brien', and a Date becomes its toString text in quotes.
                    sb.append('\'').append(String.valueOf(param).replace("\\", "\\\\").replace("'", "''")).append('\'');
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public String sqlUnionAll(String sql) {
        // The trailing space lets the caller append the next SELECT directly.
        return sql + " UNION ALL ";
    }

    public String sqlGroupBy(String sql, String column) {
        // The column text is inserted as given, with no quoting.
        return sql + " GROUP BY " + column;
    }

    /**
     * 追加 AND 条件，值放在单引号内（调用方已转义）
     */
    public String sqlConditionAnd(String sql, String[] fields, String[] values, String[] operators) {
        // fields, values and operators are read in parallel by index, and fields sets the count,
        // so a shorter values or operators array throws ArrayIndexOutOfBoundsException. An empty
        // fields array returns sql unchanged. For example, field t.create_time, operator >= and
        // value 2020-01-15 append " AND t.create_time >= '2020-01-15'".
        StringBuilder sb = new StringBuilder(sql);
        for (int i = 0; i < fields.length; i++) {
            sb.append(" AND ").append(fields[i]).append(" ").append(operators[i]).append(" '").append(values[i]).append("'");
        }
        return sb.toString();
    }
}
