/*
 * SqlInterceptor that reports each statement through SLF4J. Statements at or over a time threshold
 * go to WARN, others to DEBUG, and failures to ERROR. SQL text passes through
 * StupidUtils.cleanSql, and parameters pass through formatParams, which caps each value's length.
 */
package org.v2u.stupidql.interceptor;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.v2u.stupidql.SqlInterceptor;
import org.v2u.stupidql.StupidUtils;

/**
 * 默认的 SQL 日志监听器
 * 实现了 SqlInterceptor 接口，可直接使用
 */
public class StupidLogger implements SqlInterceptor {

    private static final Logger log = LoggerFactory.getLogger(StupidLogger.class);

    /**
     * Milliseconds; a statement is slow when its cost equals or exceeds this, so 1000 ms counts as
     * slow at the default.
     */
    private long slowSqlThresholdMs = 1000L;
    private boolean showParams = true;

    public StupidLogger() {
    }

    public StupidLogger(long slowSqlThresholdMs) {
        this.slowSqlThresholdMs = slowSqlThresholdMs;
    }

    @Override
    public void onSuccess(String sql, Object[] params, long costTimeMs) {
        // 1. 慢 SQL 告警 (WARN)
        if (costTimeMs >= slowSqlThresholdMs) {
            if (log.isWarnEnabled()) {
                // 格式: [SLOW-SQL] Time: 1200ms | SQL: select... | Params: [1, abc]
                log.warn("[SLOW-SQL] Time: {}ms | SQL: {} | Params: {}",
                        costTimeMs, StupidUtils.cleanSql(sql), formatParams(params));
            }
            // Returning here keeps a slow statement from being logged a second time at DEBUG.
            return;
        }

        // 2. 普通 Debug 日志
        if (log.isDebugEnabled()) {
            log.debug("[SQL] Time: {}ms | SQL: {} | Params: {}",
                    costTimeMs, StupidUtils.cleanSql(sql), formatParams(params));
        }
    }

    /**
     * Logs only the exception message, not its stack trace.
     */
    @Override
    public void onError(String sql, Object[] params, long costTimeMs, Exception e) {
        // 3. 异常日志 (ERROR)
        // 格式: [SQL-FAIL] Time: 50ms | SQL: insert... | Params: [...] | Error: ...
        log.error("[SQL-FAIL] Time: {}ms | SQL: {} | Params: {} | Error: {}",
                costTimeMs, StupidUtils.cleanSql(sql), formatParams(params), e.getMessage());
    }

    // 格式化参数（防止 BLOB 太大撑爆日志）
    private String formatParams(Object[] params) {
        // A null or empty array, or hidden parameters, all render as [].
        if (!showParams || params == null || params.length == 0) {
            return "[]";
        }
        return Arrays.stream(params)
                .map(p -> {
                    if (p == null) return "null";
                    // A 250-character value becomes its first 100 characters plus ...(len:250);
                    // values of 100 characters or fewer are kept whole.
                    String s = p.toString();
                    // 如果参数太长（比如文章内容），截断显示
                    return s.length() > 100 ? s.substring(0, 100) + "...(len:" + s.length() + ")" : s;
                })
                .collect(Collectors.joining(", ", "[", "]"));
    }
}
