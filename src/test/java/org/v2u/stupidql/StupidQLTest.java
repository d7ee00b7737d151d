/*
 * Runs StupidQL against a fresh H2 in-memory database in MySQL mode for every test, with setUp
 * building a new numbered database holding one `user` table. Each test drives the fluent builder
 * (select, add, addRaw, mark, fields), the fetch methods, insert, update, delete, transactions,
 * interceptors and error translation, then asserts on the generated SQL, the bound parameters or
 * the stored rows. User and Member both map onto that same table, so they show how default
 * snake_case names and the Info annotation flags decide which columns are read and written. The
 * first group of tests covers the jobs; the second covers the rules they rest on.
 */
package org.v2u.stupidql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.v2u.stupidql.StupidQL.mapOf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.v2u.stupidql.exception.StupidBadSqlException;
import org.v2u.stupidql.exception.StupidDuplicateKeyException;
import org.v2u.stupidql.exception.StupidException;
import org.v2u.stupidql.interceptor.StupidLogger;

class StupidQLTest {

	/**
	 * Stored as its name in the varchar `status` column, and read back into the enum when a bean
	 * is fetched.
	 */
	public enum Status { ACTIVE, BLOCKED }

	/**
	 * Maps onto `id`, `user_name` and `status` by snake_case, while Info renames email to the
	 * `mail` column.
	 */
	public static class User {
		private Long id;
		private String userName;
		@StupidQL.Info(name = "mail")
		private String email;
		private Status status;

		/**
		 * The public no-argument constructor lets the dbutils bean processor create one instance
		 * per fetched row.
		 */
		public User() {
		}

		/**
		 * Leaves id null so the table's auto_increment assigns it on insert.
		 */
		User(String userName, String email, Status status) {
			this.userName = userName;
			this.email = email;
			this.status = status;
		}

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getUserName() { return userName; }
		public void setUserName(String userName) { this.userName = userName; }
		public String getEmail() { return email; }
		public void setEmail(String email) { this.email = email; }
		public Status getStatus() { return status; }
		public void setStatus(Status status) { this.status = status; }
	}

	// stored in the same table as User, under the name on the class
	@StupidQL.Info(name = "user")
	public static class Member {
		/**
		 * followsColumnInfo depends on these flags: email (update = false) is never changed by
		 * update, status (insert = false) is left out of insert, note (exists = false) is never
		 * treated as a column, and age (ignoreNull = false) is written even when null.
		 */
		private String userName;
		@StupidQL.Info(name = "mail", update = false)
		private String email;
		@StupidQL.Info(insert = false)
		private String status;
		@StupidQL.Info(exists = false)
		private String note;
		@StupidQL.Info(ignoreNull = false)
		private Integer age;

		public String getUserName() { return userName; }
		public void setUserName(String userName) { this.userName = userName; }
		public String getEmail() { return email; }
		public void setEmail(String email) { this.email = email; }
		public String getStatus() { return status; }
		public void setStatus(String status) { this.status = status; }
		public String getNote() { return note; }
		public void setNote(String note) { this.note = note; }
		public Integer getAge() { return age; }
		public void setAge(Integer age) { this.age = age; }
	}

	/**
	 * Gives each database its own name: DB_CLOSE_DELAY=-1 keeps an in-memory database alive after
	 * its connections close, so a reused name would still hold the last test's table and rows.
	 */
	private static final AtomicInteger DB_COUNT = new AtomicInteger();

	private StupidQL db;

	private static StupidQL newDb() {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:test" + DB_COUNT.incrementAndGet() + ";MODE=MySQL;DB_CLOSE_DELAY=-1");
		StupidQL db = StupidQL.init(ds);
		// user_name is unique for the duplicate-key test, age is an int for the ignoreNull case,
		// and avatar is varbinary for the byte[] update.
		db.addRaw("create table `user` (`id` bigint auto_increment primary key, `user_name` varchar(50) unique,"
			+ " `mail` varchar(100), `status` varchar(20), `age` int, `avatar` varbinary(10))").update();
		return db;
	}

	@BeforeEach
	void setUp() {
		db = newDb();
	}

	/**
	 * On a fresh database this single insert gives ann id 1 and bob id 2, and the later `id` = 1
	 * and `id` = 2 lookups rely on that.
	 */
	private void insertTwo() {
		db.addRaw("insert into `user` (`user_name`, `mail`, `status`, `age`) values (?, ?, ?, ?), (?, ?, ?, ?)",
			"ann", "ann@x", "ACTIVE", 30, "bob", "bob@x", "BLOCKED", 40).update();
	}

	private long count() {
		return db.addRaw("select count(*) from `user`").fetchScalar(Long.class);
	}

	// jobs

	@Test
	void buildsStatements() {
		// Trace: #{1} binds the first positional argument 18, #{name} looks up "ann" in the map,
		// @{1} inserts "status" as a quoted identifier, !{2} pastes 'BLOCKED' as raw text, and a
		// list bound to one ? expands to (?,?). Each piece starts on a new line.
		StupidQL q = db.select("user", "`age` > #{1} and `user_name` = #{name}", 18, mapOf("name", "ann"))
			.fields("`id`", "`user_name`")
			.add("and @{1} <> !{2}", "status", "'BLOCKED'")
			.addRaw("and `id` in (?)", Arrays.asList(1, 2));
		String sql = "select\n`id`, `user_name`\nfrom `user`\nwhere `age` > ? and `user_name` = ?\n"
			+ "and `status` <> 'BLOCKED'\nand `id` in (?,?)";
		assertEquals(sql, q.getSql());
		assertEquals(Arrays.asList(18, "ann", 1, 2), Arrays.asList(q.getParams()));
		// toString puts the SQL on one line and appends the parameters after a #.
		assertEquals("SQL: " + sql.replace('\n', ' ') + " #[18, ann, 1, 2]", q.toString());
	}

	@Test
	void fetchesRows() {
		insertTwo();
		assertEquals(2, db.select("user").fetchMaps().size());
		// fetchMap keys rows by column name, so the value is under "mail", not "email".
		assertEquals("bob@x", db.select("user", "`id` = ?", 2).fetchMap().get("mail"));
		// No matching row gives null rather than an empty map.
		assertNull(db.select("user", "`id` = ?", 9).fetchMap());
		assertEquals(2L, count());
		assertEquals(Arrays.asList("ann", "bob"),
			db.select("user").fields("`user_name`").add("order by `id`").fetch(new ColumnListHandler<String>()));
	}

	@Test
	void fetchesBeans() {
		insertTwo();
		List<User> users = db.select("user").add("order by `id`").fetchBeans(User.class);
		assertEquals(2, users.size());
		User ann = users.get(0);
		assertEquals(Long.valueOf(1), ann.getId());
		assertEquals("ann", ann.getUserName());
		assertEquals("ann@x", ann.getEmail());
		assertEquals(Status.ACTIVE, ann.getStatus());

		User bob = db.select("user", "`id` = ?", 2).fetchBean(User.class);
		assertEquals("bob", bob.getUserName());
		assertEquals("bob@x", bob.getEmail());
		assertNull(db.select("user", "`id` = ?", 9).fetchBean(User.class));

		// fetchBeanMap keys each bean by the given function, and fetchBeanGroup collects the beans
		// that share a key into a list.
		Map<String, User> byName = db.select("user").fetchBeanMap(User.class, User::getUserName);
		assertEquals("ann@x", byName.get("ann").getEmail());
		Map<Status, List<User>> byStatus = db.select("user").fetchBeanGroup(User.class, User::getStatus);
		assertEquals("bob", byStatus.get(Status.BLOCKED).get(0).getUserName());
	}

	@Test
	void insertsBeansAndMaps() {
		// insert returns the generated key as a Long. The map key "userName" is turned into
		// `user_name`, and Member goes into `user` because of the name on its class.
		assertEquals(Long.valueOf(1), db.insert(new User("ann", "ann@x", Status.ACTIVE)));
		Map<String, Object> row = new HashMap<>();
		row.put("userName", "bob");
		assertEquals(Long.valueOf(2), db.insert("user", row));
		Member member = new Member();
		member.setUserName("cat");
		assertEquals(Long.valueOf(3), db.insert(member));

		User ann = db.select("user", "`id` = ?", 1).fetchBean(User.class);
		assertEquals("ann@x", ann.getEmail());
		assertEquals(Status.ACTIVE, ann.getStatus());
		assertEquals("bob", db.select("user", "`id` = ?", 2).fetchBean(User.class).getUserName());
		assertEquals("cat", db.select("user", "`id` = ?", 3).fetchBean(User.class).getUserName());
	}

	@Test
	void insertsBatches() {
		List<User> batch = Arrays.asList(new User("ann", "ann@x", Status.ACTIVE), new User("bob", null, null));
		// Keys come back in batch order; bob's null email is stored as null.
		assertEquals(Arrays.asList(1L, 2L), db.addInsertBatch(batch).insertBatch());
		User bob = db.select("user", "`id` = ?", 2).fetchBean(User.class);
		assertEquals("bob", bob.getUserName());
		assertNull(bob.getEmail());
		assertEquals(Status.ACTIVE, db.select("user", "`id` = ?", 1).fetchBean(User.class).getStatus());
	}

	@Test
	void updatesNonNullColumns() {
		insertTwo();
		// The null userName is skipped, so ann keeps her name while mail and status change, and
		// only the row with id 1 is touched.
		User change = new User(null, "new@x", Status.BLOCKED);
		assertEquals(1, db.update(change, "`id` = ?", 1));
		User ann = db.select("user", "`id` = ?", 1).fetchBean(User.class);
		assertEquals("ann", ann.getUserName());
		assertEquals("new@x", ann.getEmail());
		assertEquals(Status.BLOCKED, ann.getStatus());
		assertEquals("bob@x", db.select("user", "`id` = ?", 2).fetchBean(User.class).getEmail());

		Map<String, Object> avatar = new HashMap<>();
		// The byte array is stored as one binary value, here two bytes, rather than expanded like
		// a list.
		avatar.put("avatar", new byte[] {1, 2});
		assertEquals(1, db.update("user", avatar, "`id` = ?", 2));
		assertArrayEquals(new byte[] {1, 2}, (byte[]) db.select("user", "`id` = ?", 2).fetchMap().get("avatar"));
	}

	@Test
	void deletesRows() {
		insertTwo();
		assertEquals(1, db.delete("user", "`user_name` = ?", "ann"));
		assertEquals(1L, count());
		assertNull(db.select("user", "`user_name` = ?", "ann").fetchMap());
	}

	@Test
	void commitsOrRollsBackTransactions() {
		// transaction commits and returns the lambda's result. In the second call the thrown
		// IllegalStateException comes out as a StupidException and bob's insert is rolled back, so
		// the count stays at 1.
		Long id = db.transaction(tx -> tx.insert(new User("ann", null, null)));
		assertEquals(Long.valueOf(1), id);
		assertEquals(1L, count());

		assertThrows(StupidException.class, () -> db.transaction(tx -> {
			tx.insert(new User("bob", null, null));
			throw new IllegalStateException("boom");
		}));
		assertEquals(1L, count());
	}

	@Test
	void runsNamedTransactions() {
		// A second database shows that named transactions touch only their own source.
		StupidQL other = newDb();
		Map<String, StupidQL> sources = new HashMap<>();
		sources.put("main", db);
		sources.put("other", other);
		StupidTx txs = new StupidTx(sources);

		// getTx returns a transaction only for a name whose runTx is still running, and a nested
		// runTx with the same name reuses the outer transaction, as assertSame shows.
		txs.runTx("other", tx -> {
			assertSame(tx, txs.getTx("other"));
			assertNull(txs.getTx("main"));
			return txs.runTx("other", inner -> {
				assertSame(tx, inner);
				return inner.insert(new User("ann", null, null));
			});
		});
		assertNull(txs.getTx("other"));
		assertEquals(1L, (long) other.addRaw("select count(*) from `user`").fetchScalar(Long.class));
		assertEquals(0L, count());

		// runTx without a name writes to db, as count() shows: a failure rolls back and a success
		// commits.
		assertThrows(StupidException.class, () -> txs.runTx(tx -> {
			tx.insert(new User("bob", null, null));
			throw new IllegalStateException("boom");
		}));
		assertEquals(0L, count());
		txs.runTx(tx -> tx.insert(new User("bob", null, null)));
		assertEquals(1L, count());
	}

	@Test
	void notifiesInterceptors() {
		List<String> seen = new ArrayList<>();
		// Interceptor callbacks receive the SQL with its line breaks and the parameters. A missing
		// table reports through onError and still throws StupidException.
		StupidQL watched = db.addInterceptor(new SqlInterceptor() {
			@Override
			public void onSuccess(String sql, Object[] params, long costTimeMs) {
				seen.add("ok " + sql + " " + Arrays.toString(params));
			}

			@Override
			public void onError(String sql, Object[] params, long costTimeMs, Exception e) {
				seen.add("error " + sql + " " + Arrays.toString(params));
			}
		});
		watched.delete("user", "`id` = ?", 1);
		assertThrows(StupidException.class, () -> watched.delete("nope", "`id` = ?", 2));
		assertEquals(Arrays.asList("ok delete from `user`\nwhere `id` = ? [1]",
			"error delete from `nope`\nwhere `id` = ? [2]"), seen);

		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Swaps System.err so StupidLogger's output can be read back, and restores it in finally
		// so a failed assertion does not leave later output going into the buffer.
		System.setErr(new PrintStream(out, true));
		try {
			// a threshold of 0 logs every statement as slow, at WARN
			StupidQL logged = db.addInterceptor(new StupidLogger(0));
			logged.delete("user", "`id` = ?", 1);
			assertThrows(StupidException.class, () -> logged.delete("nope", "`id` = ?", 2));
		} finally {
			System.setErr(err);
		}
		String log = out.toString();
		// The logged SQL is folded onto one line, with the parameters after a bar.
		assertTrue(log.contains("| SQL: delete from `user` where `id` = ? | Params: [1]"), log);
		assertTrue(log.contains("[SQL-FAIL]"), log);
		assertTrue(log.contains("| SQL: delete from `nope` where `id` = ? | Params: [2] | Error:"), log);
	}

	@Test
	void translatesErrors() {
		insertTwo();
		// The unique user_name clash becomes StupidDuplicateKeyException and the unknown column
		// becomes StupidBadSqlException; both messages carry the SQL or the parameters.
		StupidDuplicateKeyException dup = assertThrows(StupidDuplicateKeyException.class,
			() -> db.insert(new User("ann", null, null)));
		assertTrue(dup.getMessage().contains("Params: [ann]"), dup.getMessage());

		StupidBadSqlException bad = assertThrows(StupidBadSqlException.class,
			() -> db.select("user", "`nope` = ?", 1).fetchMaps());
		assertTrue(bad.getMessage().contains("SQL: select\n*\nfrom `user`\nwhere `nope` = ?\nParams: [1]"),
			bad.getMessage());
	}

	@Test
	void quotesAndNames() {
		// Each quoter splits on dots, quotes every part, and doubles the closing quote character
		// inside a part, so db.a`b becomes `db`.`a``b`.
		assertEquals("`db`.`a``b`", StupidQL.QUOTE_MYSQL.apply("db.a`b"));
		assertEquals("\"db\".\"a\"\"b\"", StupidQL.QUOTE_ANSI.apply("db.a\"b"));
		assertEquals("[db].[a]]b]", StupidQL.QUOTE_MSSQL.apply("db.a]b"));
		// setQuoter returns a StupidQL whose table names use the new quotes.
		assertEquals("select\n*\nfrom \"user\"", db.setQuoter(StupidQL.QUOTE_ANSI).select("user").getSql());
		// namingStrategy replaces the snake_case conversion of map keys, so userName becomes
		// USERNAME.
		assertEquals("insert\n\ninto `t` (`USERNAME`) values (?)",
			db.namingStrategy(String::toUpperCase).addInsert("t", Collections.singletonMap("userName", "ann")).getSql());
		// An acronym run stays together: HTTPServerId gives http_server_id.
		assertEquals("http_server_id", StupidQL.toSnake("HTTPServerId"));

		// mapOf flattens a bean into dotted keys, with the enum stored as its name, so
		// #{user.userName} resolves to "ann".
		Map<String, Object> flat = mapOf("user", new User("ann", null, Status.ACTIVE));
		assertEquals("ann", flat.get("user.userName"));
		assertEquals("ACTIVE", flat.get("user.status"));
		assertEquals(Arrays.asList("ann"),
			Arrays.asList(db.add("#{user.userName}", flat).getParams()));
	}

	// rules the jobs rest on

	@Test
	void checksPlaceholders() {
		// A ? count that does not match the argument count throws StupidException either way. An
		// empty list for in (?), a missing map key, or an index past the arguments throws
		// IllegalArgumentException.
		assertThrows(StupidException.class, () -> db.addRaw("`a` = ? and `b` = ?", 1));
		assertThrows(StupidException.class, () -> db.addRaw("`a` = ?", 1, 2));
		assertThrows(IllegalArgumentException.class, () -> db.addRaw("`a` in (?)", Collections.emptyList()));
		assertThrows(IllegalArgumentException.class, () -> db.add("`a` = #{b}", mapOf("a", 1)));
		assertThrows(IllegalArgumentException.class, () -> db.add("`a` = #{2}", 1));
	}

	@Test
	void replacesMarksInPlace() {
		// A second mark with the same name replaces the first one in place, before "-- end", and
		// its parameter too, so only 20 remains.
		StupidQL q = db.select("user").mark("limit", "limit #{1}", 10).add("-- end")
			.mark("limit", "limit #{1}", 20);
		assertEquals("select\n*\nfrom `user`\nlimit ?\n-- end", q.getSql());
		assertEquals(Arrays.asList(20), Arrays.asList(q.getParams()));
		// fields throws when there is no select to attach the columns to.
		assertThrows(StupidException.class, () -> db.fields("`id`"));
	}

	@Test
	void refusesSecondRowsAndNesting() {
		insertTwo();
		// fetchBean and fetchMap throw when the query returns more than one row, and getTxConn
		// throws outside a transaction.
		assertThrows(StupidException.class, () -> db.select("user").fetchBean(User.class));
		assertThrows(StupidException.class, () -> db.select("user").fetchMap());
		assertThrows(StupidException.class, () -> db.getTxConn());
		StupidException nested = assertThrows(StupidException.class,
			() -> db.transaction(tx -> tx.transaction(inner -> 1)));
		// The nesting error arrives wrapped, so its message is on the cause.
		assertEquals("Nested transactions are not allowed", nested.getCause().getMessage());
		assertThrows(StupidException.class, () -> db.addInsertBatch(Collections.emptyList()));
	}

	@Test
	void followsColumnInfo() {
		Member member = new Member();
		member.setUserName("ann");
		member.setEmail("ann@x");
		member.setStatus("ACTIVE");
		member.setNote("not a column");
		// age is inserted although null, status is left out although set, and note never appears.
		String insert = db.addInsert(member).getSql();
		assertTrue(insert.contains("`age`"), insert);
		assertFalse(insert.contains("`status`"), insert);
		db.insert(member);
		Map<String, Object> row = db.select("user").fetchMap();
		assertEquals(Arrays.asList("ann", "ann@x", null, null),
			Arrays.asList(row.get("user_name"), row.get("mail"), row.get("status"), row.get("age")));

		// Setting age to 5 lets the next update show a null age written over it, while the null
		// userName is skipped and the new email is ignored.
		db.addRaw("update `user` set `age` = 5").update();
		member.setUserName(null);
		member.setEmail("new@x");
		assertEquals(1, db.update(member, "`id` = ?", 1));
		row = db.select("user").fetchMap();
		assertEquals(Arrays.asList("ann", "ann@x", "ACTIVE", null),
			Arrays.asList(row.get("user_name"), row.get("mail"), row.get("status"), row.get("age")));
	}
}
