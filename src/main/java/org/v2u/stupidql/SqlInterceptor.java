package org.v2u.stupidql;

/**
 * SQL 执行监听器
 * 允许用户在 SQL 执行后添加自定义逻辑（如日志）
 */
public interface SqlInterceptor {

    /**
     * SQL 执行成功后调用
     *
     * @param sql        原始SQL语句
     * @param params     参数数组
     * @param costTimeMs 执行耗时 (ms)
     */
    void onSuccess(String sql, Object[] params, long costTimeMs);

    /**
     * SQL 执行失败后调用
     *
     * @param sql        原始SQL语句
     * @param params     参数数组
     * @param costTimeMs 执行耗时 (ms)
     * @param e          异常对象
     */
    void onError(String sql, Object[] params, long costTimeMs, Exception e);
}
