/*
 * Builds SQL text and its bind values step by step and runs them through Commons DbUtils'
 * QueryRunner. Builder methods such as addRaw, add, mark, reset and the setters leave the receiver
 * unchanged and return a modified copy, so a partly built query can be kept and extended along
 * several branches. queryParts and bindValues stay parallel, with one bind list per text part, and
 * marks keeps indexes into them so that a named part can be swapped later. Every run goes through
 * execute, which uses the bound transaction connection or else a fresh DataSource connection,
 * reports timing to the interceptors and converts SQLException by its SQLState. Beans become
 * column maps through EntityMeta entries cached per class, built from Introspector getters and
 * field-level Info annotations, with names derived by the naming strategy unless Info gives them.
 */
package org.v2u.stupidql;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.RowProcessor;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.v2u.stupidql.exception.StupidBadSqlException;
import org.v2u.stupidql.exception.StupidDbException;
import org.v2u.stupidql.exception.StupidDuplicateKeyException;
import org.v2u.stupidql.exception.StupidException;

public class StupidQL {
	// mysql's backtick quote
	public static final Function<String, String> QUOTE_MYSQL
		= makeQuoter("`");
	// standard double quote
	public static final Function<String, String> QUOTE_ANSI
		= makeQuoter("\"");
	// sql server quote
	public static final Function<String, String> QUOTE_MSSQL
		= makeQuoter("[", "]");
	/**
	 * Mark names: IGNORE names the empty part that addInsert places between insert and into, and
	 * FIELDS names the column-list part that select places after select; mark(name, ...) swaps
	 * that text later.
	 */
	public static final String IGNORE = "*IGNORE";
	public static final String FIELDS = "*FIELDS";

	// [#!@]{name}
	private static final Pattern FORMAT_PH_PATTERN = Pattern.compile("([#@!])\\{([^}]+?)}");
	/**
	 * parseText reads a placeholder key made only of digits as a 1-based index into the arguments,
	 * and any other key as a property name.
	 */
	private static final Pattern INT_PATTERN =  Pattern.compile("^\\d+$");

	// 解析匹配驼峰首字母大写转化下划线后小写
	private static final Pattern ABBR_TO_WORD = Pattern.compile("([A-Z]+)([A-Z][a-z])");
	/**
	 * toSnake uses these in two passes: the first splits an upper-case run from a following
	 * capitalised word, and the second splits a lower-case letter or digit from the next capital.
	 */
	private static final Pattern CAMEL_TO_SNAKE = Pattern.compile("([a-z\\d])([A-Z])");

	/**
	 * Shared by every instance and thread; getEntityMeta builds each class's entry once and reuses
	 * it.
	 */
	private static final Map<Class<?>, EntityMeta> META_CACHE = new ConcurrentHashMap<>();

	private static final Logger log = LoggerFactory.getLogger(StupidQL.class);

	// instance members
	// sql parts, joined with newlines by getSql
	protected final List<String> queryParts = new ArrayList<>();
	// bind params of each query part
	protected final List<List<Object>> bindValues = new ArrayList<>();
	// batch params for bind placeholders
	protected Object[][] batchBindValues = null;
	// mark index
	protected final Map<String, Integer> marks = new HashMap<>();

	// transaction context connection
	protected Connection txConn = null;

	/**
	 * Quotes with backticks by default; setQuoter swaps it on a copy.
	 */
	protected Function<String, String> quoter = QUOTE_MYSQL;

	/**
	 * Turns property and class names into column and table names when Info gives none, and renames
	 * Map keys in beanToColumnMap; with the default toSnake, userName becomes user_name.
	 */
	private Function<String, String> namingStrategy = StupidQL::toSnake;

	/**
	 * Holds the DataSource for normal use. In a transaction copy it is a QueryRunner without one,
	 * and each call passes the connection explicitly.
	 */
	protected QueryRunner runner;

	/**
	 * Copied into every derived query; addInterceptor adds to a copy, never to the receiver.
	 */
	private final List<SqlInterceptor> interceptors = new ArrayList<>();

	/**
	 * Entry point: the returned query has no parts, MySQL quoting and snake-case naming.
	 */
	public static StupidQL init(DataSource ds) {
		return new StupidQL(ds);
	}

	/**
	 * Derives a copy bound to an open transaction connection. The copy's QueryRunner has no
	 * DataSource, so connections come only from txConn.
	 */
	protected StupidQL init(Connection conn) {
		StupidQL stupidQL = this.copy();
		stupidQL.runner = new QueryRunner();
		stupidQL.txConn = conn;
		return stupidQL;
	}

	// constructors
	protected StupidQL(DataSource ds) {
		runner = new QueryRunner(ds);
	}


	// methods
	// output query's final string
	public String getSql() {
		// Each part becomes one line, e.g. select("user") yields select, * and from `user` on
		// three lines.
		return String.join("\n", queryParts);
	}

	/**
	 * Flattens the per-part bind lists in part order, which matches the order of the ? markers in
	 * getSql; batch rows are not included.
	 */
	public Object[] getParams() {
		List<Object> result = new ArrayList<>();
		for (List<Object> vals: bindValues) {
			result.addAll(vals);
		}
		return result.toArray();
	}

	/**
	 * Keeps the connection, quoter, naming strategy and interceptors but drops all parts, binds,
	 * marks and batch rows, giving an empty query with the same setup.
	 */
	public StupidQL reset() {
		StupidQL stupidQL = this.copy();
		stupidQL.queryParts.clear();
		stupidQL.bindValues.clear();
		stupidQL.marks.clear();
		stupidQL.batchBindValues = null;
		return stupidQL;
	}

	// transactional methods
	public Connection getTxConn() {
		// Throws StupidException when this query was not derived from the one passed to a
		// transaction action.
		if (txConn == null) {
			throw new StupidException("Not in a transaction context");
		}
		return txConn;
	}

	/**
	 * A transaction connection wins; otherwise a new DataSource connection is opened, which
	 * execute closes after the run.
	 */
	protected Connection selectConn() throws SQLException {
	    if (this.txConn != null) {
            return this.txConn;
        }
		if (runner.getDataSource() != null) {
			return runner.getDataSource().getConnection();
		}
		throw new StupidException("Unable to obtain database connection");
	}

	// runs the query and notifies interceptors
	private <T> T execute(SqlExecutor<T> executor) {
		// SQL and params are read once, so the run and the interceptor calls see the same values.
		// The cost is wall-clock milliseconds measured from before the connection is obtained.
		String sql = getSql();
		Object[] params = getParams();
		long start = System.currentTimeMillis();
		Connection conn = null;
		try {
			conn = selectConn();
			T result = executor.run(conn, sql, params);
			long cost = System.currentTimeMillis() - start;
			// Interceptor failures are logged and swallowed, so they never replace the query's
			// result or its exception.
			for (SqlInterceptor i : interceptors) {
				try {
					i.onSuccess(sql, params, cost);
				} catch (Exception e) {
					log.warn("sql interceptor on success", e);
				}
			}
			return result;
		} catch (SQLException cause) {
			long cost = System.currentTimeMillis() - start;
			StupidDbException translatedEx = translateException(sql, params, cause);
			for (SqlInterceptor i : interceptors) {
				try {
					i.onError(sql, params, cost, cause);
				} catch (Exception e) {
					log.warn("sql interceptor on error", e);
				}
			}
			throw translatedEx;
		} finally {
			// The transaction connection is left open for the transaction block to commit and
			// close; only a connection opened by selectConn is closed here.
			if (conn != null && conn != this.txConn) {
				try {
					conn.close();
				} catch (SQLException ex) {
					log.warn("Failed to close connection: {}", ex.getMessage());
				}
			}
		}
	}

	public <T> T fetch(ResultSetHandler<T> rst) {
		// Runs the built query with the given DbUtils handler, which turns the ResultSet into the
		// result.
		return execute((conn, sql, params) -> runner.query(conn, sql, rst, params));
	}

	public <T> List<T> fetchBeans(Class<T> beanType) {
		// StupidBeanProcessor maps each row to a new beanType instance; zero rows give an empty
		// list.
		RowProcessor rowProcessor = new BasicRowProcessor(new StupidBeanProcessor(beanType));
		ResultSetHandler<List<T>> handler = new BeanListHandler<>(beanType, rowProcessor);
		return fetch(handler);
	}

	public <T> T fetchBean(Class<T> beanType) {
		// Returns null when there are no rows and throws when a second row exists, so the query
		// must match at most one row.
		return fetch(rs -> {
			try {
				if (!rs.next()) {
					return null;
				}

				RowProcessor rowProcessor = new BasicRowProcessor(new StupidBeanProcessor(beanType));
				T result = rowProcessor.toBean(rs, beanType);

				if (rs.next()) {
					throw new StupidException("Non-unique result: query returned more than one row");
				}

				return result;
			} catch (Throwable t) {
				// Rethrows unchanged, so an SQLException from rs.next still reaches execute's
				// translation.
				throw sneakyThrow(t);
			}
		});
	}

	/**
	 * Keys come from keyExtractor on each bean. Two beans with the same key throw StupidException
	 * naming that key, instead of one silently replacing the other.
	 */
	public <K, V> Map<K, V> fetchBeanMap(Class<V> type, Function<V, K> keyExtractor) {
		return fetchBeans(type).stream()
			.collect(Collectors.toMap(
				keyExtractor,
				v -> v,
				(a, b) -> { throw new StupidException("duplicate key in map: " + keyExtractor.apply(a)); }
			));
	}

	/**
	 * Beans with equal keys end up in one list, in row order.
	 */
	public <K, V> Map<K, List<V>> fetchBeanGroup(Class<V> type, Function<V, K> keyExtractor) {
		return fetchBeans(type).stream()
			.collect(Collectors.groupingBy(keyExtractor));
	}

	// 获取所有行的映射集合
	public List<Map<String, Object>> fetchMaps(){
		// One map per row keyed by column name; zero rows give an empty list.
		MapListHandler handler = new MapListHandler();
		return fetch(handler);
	}

	public Map<String, Object> fetchMap() {
		// Same single-row rule as fetchBean: null for no rows and an exception for more than one.
		return fetch(rs -> {
			try {
				if (!rs.next()) {
					return null;
				}
				RowProcessor processor = new BasicRowProcessor();
				Map<String, Object> result = processor.toMap(rs);
				if (rs.next()) {
					throw new StupidException("Non-unique result: query returned more than one row");
				}
				return result;
			} catch (Throwable t) {
				throw sneakyThrow(t);
			}
		});
	}



	/**
	 * ScalarHandler returns the first column of the first row, or null when there are no rows.
	 * retType only fixes T, and the value is not converted.
	 */
	public <T> T fetchScalar(Class<T> retType) {
		ScalarHandler<T> handler = new ScalarHandler<>();
		return fetch(handler);
	}

	// query syntax sugar
    public StupidQL select(String table, String where, Object... v) {
        // The where text goes through add, so it may use ? or #{...} placeholders with v, e.g.
        // select("user", "id = ?", 5).
        return this.select(table)
            .add("where " + where, v);
    }
	/**
	 * The column list is a separate FIELDS mark defaulting to *, so fields() can later replace it
	 * in place.
	 */
	public StupidQL select(String table) {
		return this.addRaw("select")
			.mark(FIELDS, "*")
			.addRaw("from " + quote(table));
	}
	/**
	 * Requires the FIELDS mark from select. Names are joined as given and are not quoted, e.g.
	 * fields("id", "name") turns the second line into id, name.
	 */
	public StupidQL fields(String... fields) {
		if (!hasMark(FIELDS)) {
			throw new StupidException("no fields mark!");
		}
		return mark(FIELDS, String.join(", ", fields));
	}

	/**
	 * Runs the built statement as an update and returns the affected row count.
	 */
	public int update() {
		return execute((conn, sql, params) -> runner.update(conn, sql, params));
	}
	public int update(Object bean, String where, Object... v) {
		return this.update(
			this.getTableName(bean),
			bean,
			where, v
		);
	}
	/**
	 * Example: a bean with name "a" and a null age, under the default null skipping, gives update
	 * `user` set `name` = ? where ..., binding "a" before the where values. Column order follows
	 * the column map's iteration order.
	 */
	public int update(String table, Object bean, String where, Object... v) {
		// Update mode drops fields whose Info has update = false or exists = false.
		Map<String, Object> params = this.beanToColumnMap(bean, true, false);
		AbstractMap.SimpleEntry<List<String>, List<Object>> kv = this.pair(params);

		String fields = kv.getKey().stream()
			.map(k -> String.format("%s = ?", k))
			.collect(Collectors.joining(", "));

		String sql = String.format("update %s set %s", this.quote(table), fields);

		// Each value binds to its own "?" as it is, so an array value such as byte[] is not
		// expanded as an in-clause list.
		StupidQL query = this.copy();
		query.appendSqlAndArgs(sql, kv.getValue());
		return query
			.add("where " + where, v)
			.update();
	}

	/**
	 * Same as update(): a built DELETE runs through QueryRunner.update and returns the deleted row
	 * count.
	 */
	public int delete() {
		return this.update();
	}
    /**
     * Builds delete from the quoted table plus a where part parsed by add, then runs it.
     */
    public int delete(String table, String where, Object... v) {
        return this.addRaw("delete from " + this.quote(table))
            .add("where " + where, v)
            .delete();
    }

	/**
	 * Runs the built INSERT and returns the first column of the first generated-key row, or null
	 * if none comes back; pkType only fixes the return type.
	 */
	public <T> T insert(Class<T> pkType) {
		return execute((conn, sql, params) -> runner.insert(conn, sql, new ScalarHandler<>(), params));
	}
	/**
	 * Widens the generated key to Long, e.g. an Integer 7 becomes 7L.
	 */
	public Long insert() { // generated key
		Number pk = this.insert(Number.class);
		return pk == null ? null : pk.longValue();
	}

	public Long insert(Object bean) {
		return this.addInsert(bean).insert();
	}
	public Long insert(String table, Object bean) {
		return this.addInsert(table, bean).insert();
	}

	public StupidQL addInsert(Object bean) {
		return this.addInsert(this.getTableName(bean), bean);
	}
	public StupidQL addInsert(String table, Object bean) {
		// Insert mode drops fields with insert = false or exists = false, and also drops null
		// values unless their Info sets ignoreNull = false.
		Map<String, Object> params = this.beanToColumnMap(bean, false, true);
		AbstractMap.SimpleEntry<List<String>, List<Object>> kv = this.pair(params);

		String fields = String.join(", ", kv.getKey());
		// The single ? receives the whole value list as one argument, and appendParams expands it.
		// For example, columns `name` and `age` with values "a" and 3 end as values (?,?), binding
		// "a" and 3 in column order. A bean with no mapped values gives an empty list, which
		// appendParams rejects.
		String sql = String.format("into %s (%s) values (?)", this.quote(table), fields);
		// The empty IGNORE part sits between insert and into, so mark(IGNORE, ...) can later add
		// text there.
		return this.addRaw("insert")
			.mark(IGNORE, "")
			.addRaw(sql, kv.getValue());
	}

	/**
	 * The table name comes from the first element's class.
	 */
	public StupidQL addInsertBatch(List<?> batch) {
		if (batch == null || batch.isEmpty())
			throw new StupidException("Batch params empty");
		return addInsertBatch(this.getTableName(batch.get(0)), batch);
	}
	public StupidQL addInsertBatch(String table, List<?> batch) {
		if (table == null || table.trim().isEmpty())
			throw new StupidException("table name required");
		if (batch == null || batch.isEmpty())
			throw new StupidException("Batch params empty");

		// Columns and getters come from the first bean's class alone and are reused for every row.
		Object firstBean = batch.get(0);
		if (firstBean instanceof Map)
			throw new StupidException("map parameters not allowed when batch inserting");

		Class<?> beanType = firstBean.getClass();
		EntityMeta meta = getEntityMeta(beanType);

		// 可插入的列及其 getter
		List<String> validCols = new ArrayList<>();
		List<Method> validGetters = new ArrayList<>();

		// Columns and getters are added in the same pass, so index j in validCols matches
		// validGetters. Unlike beanToColumnMap, null values are kept, so every row binds every
		// column.
		meta.getters.forEach((fieldName, method) -> {
			Info info = meta.infos.get(fieldName);
			// 逻辑与 beanToColumnMap 保持一致：字段必须 exist 且 insert 为 true
			if (info != null) {
				if (!info.exists() || !info.insert()) return;
				String colName = info.name().isEmpty() ? namingStrategy.apply(fieldName) : info.name();
				validCols.add(colName);
			} else {
				validCols.add(namingStrategy.apply(fieldName));
			}
			validGetters.add(method);
		});

		if (validCols.isEmpty())
			throw new StupidException("No insertable columns found for class " + beanType.getName());

		// 构建 SQL
		String fieldStr = validCols.stream().map(this::quote).collect(Collectors.joining(", "));
		// One ? per column, e.g. three columns give values (?, ?, ?).
		String placeholders = String.join(", ", Collections.nCopies(validCols.size(), "?"));
		String sql = String.format("into %s (%s) values (%s)", this.quote(table), fieldStr, placeholders);

		// 构造 StupidQL 对象
		StupidQL query = this.reset(); // reset to clear existing state
		query = query.addRaw("insert").mark(IGNORE, "");
		query.appendSqlAndArgs(sql, Collections.emptyList());

		// 填充批量参数
		int rowCount = batch.size();
		int colCount = validCols.size();
		// One row per bean and one slot per column, e.g. 2 beans and 3 columns make a 2 by 3
		// array. A getter that fails, or that does not belong to a row's class, ends in
		// StupidException.
		Object[][] batchArgs = new Object[rowCount][colCount];

		try {
			for (int i = 0; i < rowCount; i++) {
				Object bean = batch.get(i);
				for (int j = 0; j < colCount; j++) {
					Object val = validGetters.get(j).invoke(bean);
					// 枚举处理，与 beanToColumnMap 一致
					if (val != null && val.getClass().isEnum()) {
						val = ((Enum<?>) val).name();
					}
					batchArgs[i][j] = val;
				}
			}
		} catch (Exception e) {
			throw new StupidException("Error building batch parameters", e);
		}

		// Batch rows live outside bindValues, so getParams stays empty and only insertBatch uses
		// them.
		query.batchBindValues = batchArgs;
		return query;
	}
	/**
	 * Requires a query from addInsertBatch. It runs one batch with one parameter set per row and
	 * returns the first column of every generated-key row.
	 */
	public <R> List<R> insertBatch(Class<R> pkType) {
		if (batchBindValues == null) {
			throw new StupidException("not a batch operation");
		}
		// 使用 ColumnListHandler 获取所有主键值
		return execute((conn, sql, params) -> runner.insertBatch(
			conn,
			sql,
			new ColumnListHandler<>(),
			batchBindValues));
	}

	/**
	 * Widens each generated key to Long, in the order the handler returns them.
	 */
	public List<Long> insertBatch() {
		return insertBatch(Number.class).stream()
			.map(Number::longValue)
			.collect(Collectors.toList());
	}

	// transaction block
	public <R> R transaction(Function<StupidQL, R> action) {
		// A query already bound to a transaction connection cannot start another. The action must
		// use its tx argument, because queries built from this receiver run on their own
		// DataSource connections outside the transaction.
		if (this.txConn != null) {
			throw new StupidException("Nested transactions are not allowed");
		}

		Connection conn = null;
		Boolean isAutoCommit = null;
		Integer isolationLevel = null;
		try {
			// Autocommit and isolation are saved first, so the finally block can restore them
			// before closing.
			conn = runner.getDataSource().getConnection();
			isAutoCommit = conn.getAutoCommit();
			isolationLevel = conn.getTransactionIsolation();
			conn.setAutoCommit(false);

			// 使用绑定事务连接的副本
			StupidQL tx = this.init(conn);

			// Commits only if action returns normally. Any Throwable from the action or the commit
			// causes a rollback and is rethrown wrapped in StupidException; if the rollback fails,
			// that failure is thrown instead.
			R result = action.apply(tx);

			conn.commit();
			return result;
		} catch (Throwable e) {
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException ex) {
				throw new StupidException("Failed to rollback transaction", ex);
			}
			throw new StupidException("Transaction failed", e);
		} finally {
			try {
				if (conn != null) {
					// A null here means getConnection or the reads failed, so there is nothing to
					// restore.
					if (isAutoCommit != null) {
						conn.setAutoCommit(isAutoCommit);
					}
					if (isolationLevel != null) {
						conn.setTransactionIsolation(isolationLevel);
					}
					conn.close();
				}
			} catch (SQLException e) {
				log.warn("Failed to close connection", e);
			}
		}
	}


	/**
	 * An Info on the class with a non-empty name wins; otherwise the simple class name goes
	 * through the naming strategy, e.g. UserAccount gives user_account. The result is not quoted.
	 */
	public String getTableName(Object bean) {
		EntityMeta meta = getEntityMeta(bean.getClass());
		if (meta.tableInfo==null || meta.tableInfo.name().isEmpty()){
			return namingStrategy.apply(bean.getClass().getSimpleName());
		}
		return meta.tableInfo.name();
	}

	// copy objects
	protected StupidQL copy() {
		// Builds a separate instance with the same state. The outer lists and maps are new, but
		// the bind lists inside bindValues are shared, so those inner lists must not be changed
		// once appended.
		StupidQL query = new StupidQL(this.runner.getDataSource());
		query.txConn = this.txConn;
		query.queryParts.addAll(this.queryParts);
		query.bindValues.addAll(this.bindValues);
		query.marks.putAll(this.marks);
		query.quoter = this.quoter;
		query.namingStrategy = this.namingStrategy;
		query.batchBindValues = this.batchBindValues;
		query.interceptors.addAll(this.interceptors);
		return query;
	}

	/**
	 * Returns a copy with the interceptor appended; interceptors run in the order they were added.
	 */
	public StupidQL addInterceptor(SqlInterceptor interceptor) {
		StupidQL q = this.copy();
		q.interceptors.add(interceptor);
		return q;
	}

	/**
	 * The receiver keeps its quoter; only the returned copy and queries derived from it use the
	 * new one.
	 */
	public StupidQL setQuoter(Function<String, String> quoter) {
		StupidQL query = copy();
		query.quoter = quoter;
		return query;
	}

	// builder methods
	// quoter for name (table, field)
	public static Function<String, String> makeQuoter(String open){
	    // Uses the same mark on both sides, as for backticks and double quotes.
	    return makeQuoter(open, open);
	}
	public static Function<String, String> makeQuoter(String open, String close){
		// Each dot-separated segment is wrapped on its own, and the closing mark is doubled inside
		// it. With backticks, db.user becomes `db`.`user` and a`b becomes `a``b`; with brackets,
		// x]y becomes [x]]y].
		return identifier -> {
			if (identifier == null) {
				throw new StupidException("Identifier cannot be null");
			}
			if (identifier.trim().isEmpty()) {
				throw new StupidException("Identifier cannot be empty");
			}

			// 每段单独加引号，闭合符号在段内重复以转义
			return Arrays.stream(identifier.split("\\."))
				.map(part -> open + part.replace(close, close + close) + close)
				.collect(Collectors.joining("."));
		};
	}
	/**
	 * Uses this instance's quoter, so the result depends on setQuoter.
	 */
	public String quote (String identifier) {
		return quoter.apply(identifier);
	}

	/**
	 * Appends nothing and returns this when yes is false, which lets optional conditions be
	 * chained.
	 */
	public StupidQL add(boolean yes, String tpl, Object... v) {
		if (!yes) { return this; }
		return this.add(tpl, v);
	}

	/**
	 * replace special tag placeholders:
	 * #{key} binds a param, !{key} inserts raw text, @{key} inserts a quoted name.
	 * key is a 1-based index into v, or a property name of the last element of v
	 * @param tpl sql text
	 * @param v replace params
	 * @return an object
	 */
	public AbstractMap.SimpleEntry<String, List<Object>> parseText(String tpl, Object ...v) {
		// Example: "id = #{1} and @{col} = #{name}" with 5 and a Map holding col = age and name =
		// x gives id = ? and `age` = ?, binding 5 and "x". Placeholders are replaced left to
		// right, so bind values follow their order in the text.
		Matcher m = FORMAT_PH_PATTERN.matcher(tpl);
		StringBuffer sb = new StringBuffer();

		List<Object> sqlParams = new ArrayList<>();
		// LAZY INITIALIZATION: 只有需要处理命名参数时才转换
		Map<String, Object> namedArgs = null;
		boolean found = false;
		while(m.find()) {
			found = true;
			String key = m.group(2).trim();

			// 获取参数值（索引优先，如果是纯数字则走索引，否则走 Map 查找）
			Object arg;
			// Digit-only keys index v from 1, so #{1} is v[0]; 0 or a value past v.length throws.
			if (INT_PATTERN.matcher(key).find()) {
				int idx = Integer.parseInt(key);
				if (idx < 1 || idx > v.length)
					throw new IllegalArgumentException("Index " + idx + " out of range");
				arg = v[idx - 1];
			} else {
				// 懒加载：第一次遇到命名占位符时才转换
				if (namedArgs == null) {
					// Named keys read the last argument, converted once through beanToMap, so a
					// bean's property names or a Map's keys can be used. A missing key throws even
					// where a null value would be expected.
					if (v.length <= 0) {
						throw new IllegalArgumentException("Named argument required");
					}
					namedArgs = beanToMap(v[v.length - 1]);
				}
				if (!namedArgs.containsKey(key))
					throw new IllegalArgumentException("Named argument '" + key + "' not found");
				arg = namedArgs.get(key);
			}

			// 根据前缀分发
			String prefix = m.group(1);
			switch (prefix) {
				case "#": // 安全绑定
					sqlParams.add(arg);
					m.appendReplacement(sb, "?");
					break;
				case "!": // 直接插入 (Raw)
					if (arg == null) {
						throw new IllegalArgumentException("null not allowed: " + key);
					}
					// The value's toString is copied into the SQL text itself; quoteReplacement
					// only keeps $ and backslash from being read as group references.
					m.appendReplacement(sb, Matcher.quoteReplacement(arg.toString()));
					break;
				case "@": // 标识符转义 (例如 @{abc})
					if (arg == null) {
						throw new IllegalArgumentException("null not allowed: " + key);
					}
					m.appendReplacement(sb, Matcher.quoteReplacement(this.quote(arg.toString())));
					break;
			}
		}
		m.appendTail(sb);

		// Without any tagged placeholder, the text is returned unchanged with all of v as binds,
		// so plain ? templates work. Once a tagged placeholder appears, only tagged values bind,
		// and a plain ? in the same text then finds no value in appendParams.
		if (!found) {
			return new AbstractMap.SimpleEntry<>(sb.toString(), Arrays.asList(v));
		}
		return new AbstractMap.SimpleEntry<>(sb.toString(), sqlParams);
	}

    /**
     * Tagged placeholders are resolved first, then the resulting ? markers go through addRaw, so a
     * List bound by #{...} still expands into an in-list.
     */
    public StupidQL add(String tpl, Object... v) {
    	AbstractMap.SimpleEntry<String, List<Object>> parsed = this.parseText(tpl, v);
        return this.addRaw(parsed.getKey(), parsed.getValue().toArray());
    }

    public StupidQL addRaw(boolean yes, String sql, Object... v) {
    	if (!yes) { return this; }
    	return this.addRaw(sql, v);
	}
    /**
     * append raw sql and it's params
     * @param sql sql text
     * @param v sql params
     * @return an object
     */
	public StupidQL addRaw(String sql, Object... v) {
		// Appends one part with its binds to a copy. appendParams checks the ? count and expands
		// collections, e.g. addRaw("id in (?)", List.of(1, 2)) gives id in (?,?).
		StupidQL query = copy();
		query.appendParams(sql, v);
		return query;
	}

	/**
	 * Affects only the returned copy; later table names, column names and Map keys use fn.
	 */
	public StupidQL namingStrategy(Function<String, String> fn) {
		StupidQL query = copy();
		query.namingStrategy = fn;
		return query;
	}

	public boolean hasMark(String name) {
		return marks.containsKey(name);
	}

	/**
	 * append a named sql part; setting the same mark again replaces
	 * that part and its params in place.
	 * @param name mark name
	 * @param sql replace sql
	 * @param v replace params
	 * @return an object
	 */
	public StupidQL mark(String name, String sql, Object... v){
		// Example: after select("t"), mark(FIELDS, "id") swaps the part at the index recorded for
		// FIELDS, so the SQL keeps its shape and only that part's text and binds change.
		StupidQL query = copy();
		AbstractMap.SimpleEntry<String, List<Object>> parsed = this.parseText(sql, v);
		// Lists expand and enums become names as in add, also when the part replaces another
		StupidQL part = this.reset();
		part.appendParams(parsed.getKey(), parsed.getValue().toArray());

		if (query.hasMark(name)) {
			Integer idx = query.marks.get(name);
			query.queryParts.set(idx, part.queryParts.get(0));
			query.bindValues.set(idx, part.bindValues.get(0));
		}
		else {
			// A new mark is appended at the end, and its index is recorded.
			query.appendSqlAndArgs(part.queryParts.get(0), part.bindValues.get(0));
			query.marks.put(name, query.queryParts.size() - 1);
		}
		return query;
	}

	protected void appendParams(String sql, Object[] args) {
		// With no arguments, the text is kept as is and no placeholder count is checked.
		if (args == null || args.length == 0) {
			appendSqlAndArgs(sql, Collections.emptyList());
			return;
		}

		StringBuilder localSql = new StringBuilder(sql.length() + 16);
		List<Object> localArgs = new ArrayList<>(args.length);
		int len = sql.length();
		int argIndex = 0;

		// Scans character by character, copying text and replacing each lone ? with one or more
		// markers while consuming the next argument.
		for (int i = 0; i < len; i++) {
			char c = sql.charAt(i);

			if (c != '?') {
				localSql.append(c);
				continue;
			}

			// Escaped '??' is kept as is
			if (i + 1 < len && sql.charAt(i + 1) == '?') {
				localSql.append("??");
				i++;
				continue;
			}

			// Placeholder
			if (argIndex >= args.length) {
				// More lone ? markers than arguments fail here; the opposite case fails after the
				// loop.
				throw new StupidException(String.format("Placeholders count exceeds parameters length. (SQL: %s)", sql));
			}

			Object arg = args[argIndex++];

			// In-clause expansion: Collection or Array
            if (arg != null) {
                // A Collection or array argument becomes a comma list of markers with one bind per
                // element, while any other value, null included, binds to a single ?.
                if (arg instanceof Collection) {
                    appendExpandedParam(localSql, localArgs, arg);
                } else if (arg.getClass().isArray()) {
                    appendExpandedParam(localSql, localArgs, arg);
                } else {
                    localSql.append('?');
                    localArgs.add(arg);
                }
            } else {
                localSql.append('?');
                localArgs.add(null);
            }
		}

		// Example: "a = ? and b = ?" with three arguments fails, reporting 3 parameters and 2
		// placeholders.
		if (argIndex != args.length) {
			throw new StupidException(String.format("Parameters length (%d) exceeds placeholders length (%d). (SQL: %s)", args.length, argIndex, sql));
		}

		appendSqlAndArgs(localSql.toString(), localArgs);
	}

	/**
	 * Example: the list [1, 2, 3] appends ?,?,? and binds 1, 2 and 3. Items are added as they are,
	 * so a nested collection is not expanded again.
	 */
	private void appendExpandedParam(StringBuilder sb, List<Object> targetArgs, Object arg) {
		Collection<?> col;
		if (arg instanceof Collection) {
			col = (Collection<?>) arg;
		} else {
			col = Arrays.asList((Object[]) arg);
		}

		// Rejected because it would produce no marker at all.
		if (col.isEmpty()) {
			throw new IllegalArgumentException("Empty collection/array argument is not allowed");
		}

		boolean first = true;
		for (Object item : col) {
			if (!first) sb.append(',');
			sb.append('?');
			targetArgs.add(item);
			first = false;
		}
	}

	protected void appendSqlAndArgs(String sql, List<Object> args) {
		// 仅处理枚举逻辑
		for (int i = 0; i < args.size(); i++) {
			Object it = args.get(i);
			if (it instanceof Enum) {
				args.set(i, ((Enum<?>) it).name());
			}
		}
		this.queryParts.add(sql);
		this.bindValues.add(args);
	}

	@Override
	public String toString() {
		// Shows SQL: and the cleaned SQL, then # and the bind values in brackets; batch rows are
		// not shown.
		String sql = StupidUtils.cleanSql(this.getSql());
		return "SQL: " + sql + " #" + Arrays.toString(this.getParams());
	}

	/**
	 * Example: userName gives user_name, and HTTPServer gives HTTP_Server after the first pass and
	 * http_server at the end. Null and empty input are returned unchanged.
	 */
	public static String toSnake(String input) {
		if (input == null || input.isEmpty()) return input;
		String s = ABBR_TO_WORD.matcher(input).replaceAll("$1_$2");
		s = CAMEL_TO_SNAKE.matcher(s).replaceAll("$1_$2");
		return s.toLowerCase();
	}

	/**
	 * Takes key and value pairs. Each value is stored under its key, and each property or entry
	 * that beanToMap finds in it is also stored under key.property; mapOf("u", user) adds u, u.id
	 * and u.name for a bean with id and name.
	 */
	public static Map<String, Object> mapOf(Object... v) {
		Map<String, Object> result = new HashMap<>();
		// An odd count would leave a key without a value, so it throws.
		if (v.length % 2 != 0) {
			throw new IllegalArgumentException("argument length must be even");
		}
		for (int i = 0; i < v.length; i += 2) {
			String prefix = v[i].toString();
			result.put(prefix, v[i + 1]);
			// 扁平化参数，并添加前缀
			Map<String, Object> temp = beanToMap(v[i + 1]);
			if (temp.isEmpty()) {
				continue;
			}
			for (Entry<String, Object> kv : temp.entrySet()) {
				result.put(prefix + "." + kv.getKey(), kv.getValue());
			}
		}
		return result;
	}

	/**
	 * Maps property names to getter values, with enums turned into names. Nulls are kept, and
	 * neither Info annotations nor the naming strategy apply. A null bean gives an empty map, and
	 * Map keys are copied as strings with null keys dropped.
	 */
	public static Map<String, Object> beanToMap(Object bean) {
	    Map<String, Object> result = new HashMap<>();
	    if (bean == null) {
	        return result;
	    }
	    if (bean instanceof Map) {
	        ((Map<?, ?>) bean).forEach((k, v) -> {
				if (k != null) {
					result.put(k.toString(), v);
				}
			});
	        return result;
	    }
		try {
			// 使用 getEntityMeta 获取缓存的 Getter 方法
			EntityMeta meta = getEntityMeta(bean.getClass());

			for (Entry<String, Method> entry : meta.getters.entrySet()) {
				String key = entry.getKey();
				Method getter = entry.getValue();

				Object val = getter.invoke(bean);
				if (val instanceof Enum<?>) {
					val = ((Enum<?>) val).name();
				}
				result.put(key, val);
			}
		} catch (Exception ex) {
			throw new StupidException(ex);
		}
		return result;
	}

	/**
	 * isUpdate and isInsert choose which Info flag excludes a field; with both false, only exists
	 * = false excludes it.
	 */
	protected Map<String, Object> beanToColumnMap(Object bean, boolean isUpdate, boolean isInsert) {
		Map<String, Object> result = new HashMap<>();
		if (bean == null) {
			return result;
		}

		// map keys go through namingStrategy
		if (bean instanceof Map) {
			((Map<?, ?>) bean).forEach((k, v) -> {
				if (k != null) {
					result.put(namingStrategy.apply(k.toString()), v);
				}
			});
			return result;
		}

		EntityMeta meta = getEntityMeta(bean.getClass());
		for (Map.Entry<String, Method> entry : meta.getters.entrySet()) {
			String fieldName = entry.getKey();
			Method getter = entry.getValue();

			// Nulls are skipped by default, also for fields without Info and for getters with no
			// matching field, because infos has no Info for them.
			boolean ignoreNull = true;
			Info info = meta.infos.get(fieldName);
			String columnName = namingStrategy.apply(fieldName);
			// 将java属性名称转换为其他命名方式
			if (info != null) {
				if (!info.exists() || (isUpdate && !info.update()) || (isInsert && !info.insert())) {
					continue;
				}
				ignoreNull = info.ignoreNull();
				if (!info.name().isEmpty()) {
					columnName = info.name();
				}
			}
			Object fieldValue;
			try {
				fieldValue = getter.invoke(bean);
			} catch (InvocationTargetException | IllegalAccessException e) {
				throw new StupidException("Error converting bean to column map: " + fieldName, e);
			}
			if (fieldValue instanceof Enum) {
				fieldValue = ((Enum<?>) fieldValue).name();
			}
			// The null check runs after the getter call and the enum conversion; with ignoreNull =
			// false, a null is kept, so the column is written as NULL.
			if (ignoreNull && fieldValue == null) {
				continue;
			}
			result.put(columnName, fieldValue);
		}
		return result;
	}
	
	/**
	 * Splits a column map into quoted names and values at matching indexes, in the map's iteration
	 * order, so the two lists can be joined into SQL and binds without losing the pairing.
	 */
	public AbstractMap.SimpleEntry<List<String>, List<Object>> pair(Map<String, Object> data){
		List<String> keys = new ArrayList<>(data.size());
		List<Object> values = new ArrayList<>(data.size());
		for (Entry<String, Object> kv : data.entrySet()) {
			keys.add(quote(kv.getKey()));
			values.add(kv.getValue());
		}
		return new AbstractMap.SimpleEntry<>(keys, values);
	}

	private static EntityMeta getEntityMeta(Class<?> type) {
		// Builds the entry once per class: the class-level Info gives the table name, getClassInfo
		// gives the field-level Info entries, and Introspector gives the readable properties,
		// stopping below Object so getClass is not one. If building throws, nothing is cached, and
		// the next call retries.
		return META_CACHE.computeIfAbsent(type, t -> {
			EntityMeta meta = new EntityMeta();
			meta.tableInfo = t.getAnnotation(Info.class);
			meta.infos.putAll(StupidQL.getClassInfo(type));
			try {
				// 使用 Introspector 精准获取标准属性
				PropertyDescriptor[] props = Introspector.getBeanInfo(t, Object.class).getPropertyDescriptors();
				for (PropertyDescriptor pd : props) {
					Method getter = pd.getReadMethod();
					if (getter != null) {
						// Lets getters of non-public classes be invoked later.
						getter.setAccessible(true); // 确保后续可以调用
						meta.getters.put(pd.getName(), getter);
					}
				}
				return meta;
			} catch (Exception e) {
				throw new StupidException("Failed to introspect class: " + t.getName(), e);
			}
		});
	}

	/**
	 * Walks up the superclass chain until a java.* class, superclass first, so a subclass field
	 * replaces a same-named parent entry. Fields without Info are stored with a null value.
	 */
	static Map<String, Info> getClassInfo(Class<?> type) {
		Class<?> superClass = type.getSuperclass();
		Map<String, Info> fieldInfoMap = new HashMap<>();
		if (superClass != null && !superClass.getName().startsWith("java.")) {
			fieldInfoMap.putAll(getClassInfo(superClass));
		}
		for (Field field : type.getDeclaredFields()) {
			Info info = field.getAnnotation(StupidQL.Info.class);
			fieldInfoMap.put(field.getName(), info);
		}
		return fieldInfoMap;
	}


	/**
	 * 根据 SQLState 转换异常
	 */
	private static StupidDbException translateException(String sql, Object[] params, SQLException e) {
		// Example: state 23000 with vendor code 1062, or state 23505, gives
		// StupidDuplicateKeyException. Other 23 states stay StupidDbException, 42 states give
		// StupidBadSqlException, and a null or any other state gives StupidDbException. Each keeps
		// the cause, the SQL and the params.
		String state = e.getSQLState();
		int code = e.getErrorCode();
		String msg = "SQL Error: " + e.getMessage();

		if (state == null) {
			return new StupidDbException(msg, e, sql, params);
		}

		// 23xxx: Integrity Constraint Violation
		if (state.startsWith("23")) {
			// MySQL 1062 (Duplicate entry), PostgreSQL 23505 (Unique violation)
			if (code == 1062 || "23505".equals(state)) {
				return new StupidDuplicateKeyException(msg, e, sql, params);
			}
			return new StupidDbException(msg, e, sql, params); // 其他外键/非空错误
		}

		// 42xxx: Syntax Error or Access Rule Violation
		if (state.startsWith("42")) {
			return new StupidBadSqlException(msg, e, sql, params);
		}

		return new StupidDbException(msg, e, sql, params);
	}


	/**
	 * The unchecked cast to T is erased, so the original throwable is thrown unchanged even when
	 * it is checked. The RuntimeException return type only lets callers write throw
	 * sneakyThrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	/**
	 * 单个属性信息
	 */
	@Target({ElementType.FIELD, ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Info {
		/**
		 * 实体对应的表名字段|Bean属性对应的字段名
		 *
		 * @return 字段名称
		 */
		String name() default "";

		// false excludes the field from insert, update and batch-insert column lists.
		boolean exists() default true;

		// false keeps the field out of update column maps only.
		boolean update() default true;

		// false keeps the field out of insert column maps and batch inserts.
		boolean insert() default true;

		// true drops a null value from column maps; batch inserts ignore this flag and bind nulls.
		boolean ignoreNull() default true;
	}
}
