package com.vc.data.db;

/**
 * One SQL statement with its bind arguments; INVALID stands for a statement that is not run.
 */
public class SimpleSqlQuery {
	public static final SimpleSqlQuery INVALID = new SimpleSqlQuery(null, null);

	public final String sql;
	public final Object[] bindArgs;

	public SimpleSqlQuery(String sql, Object[] bindArgs) {
		this.sql = sql;
		this.bindArgs = bindArgs;
	}

	public boolean isValid() {
		return sql != null;
	}
}
