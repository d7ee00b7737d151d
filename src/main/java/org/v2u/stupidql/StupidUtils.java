package org.v2u.stupidql;

public class StupidUtils {
	/**
	 * Folds every run of whitespace into one space and trims the ends, so a statement logs on one
	 * line.
	 */
	public static String cleanSql(String sql) {
		// Newlines and tabs count as whitespace too; a null statement throws.
		return sql.replaceAll("\\s+", " ").trim();
	}
}
