/*
 * Creates a named H2 in-memory database in MySQL mode, wraps StupidQL with a StupidLogger so each
 * statement is logged, creates the `user` table, inserts two beans and prints them back with one
 * select.
 */
package org.v2u.stupidql.example;

import java.util.Arrays;

import org.h2.jdbcx.JdbcDataSource;
import org.v2u.stupidql.StupidQL;
import org.v2u.stupidql.interceptor.StupidLogger;

/**
 * Runs StupidQL on an H2 in-memory database in MySQL mode, logging each statement.
 */
public class Example {

	/**
	 * userName maps to `user_name` by snake_case; id is filled from the auto_increment column when
	 * rows are read.
	 */
	public static class User {
		private Long id;
		private String userName;
		// stored in column "mail"
		@StupidQL.Info(name = "mail")
		private String email;

		public User() {
		}

		public User(String userName, String email) {
			this.userName = userName;
			this.email = email;
		}

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getUserName() { return userName; }
		public void setUserName(String userName) { this.userName = userName; }
		public String getEmail() { return email; }
		public void setEmail(String email) { this.email = email; }

		@Override
		public String toString() {
			return "User{id=" + id + ", userName=" + userName + ", email=" + email + "}";
		}
	}

	public static void main(String[] args) {
		// Set first so the debug level for the library's package is in place before its logger is
		// created.
		System.setProperty("org.slf4j.simpleLogger.log.org.v2u.stupidql", "debug");

		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database, and the table the first statement
		// creates, even when no connection is open between statements.
		ds.setURL("jdbc:h2:mem:example;MODE=MySQL;DB_CLOSE_DELAY=-1");
		StupidQL db = StupidQL.init(ds).addInterceptor(new StupidLogger());

		db.addRaw("create table `user` (`id` bigint auto_increment primary key,"
			+ " `user_name` varchar(50), `mail` varchar(100))").update();
		db.insert(new User("alice", "alice@example.org"));
		db.insert(new User("bob", "bob@example.org"));

		// The list bound to the single ? expands to one placeholder per element, here (?,?).
		for (User user : db.select("user", "`id` in (?)", Arrays.asList(1, 2)).fetchBeans(User.class)) {
			System.out.println(user);
		}
	}
}
