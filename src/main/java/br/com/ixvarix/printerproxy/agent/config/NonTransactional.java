package br.com.ixvarix.printerproxy.agent.config;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A NON-TRANSACTIONAL context. Some arbitrary operations are allowed, but no commits are made.
 * 
 * This is useful for <b>READ-ONLY</b> operations, or operations that result in temporary data.
 * 
 * Any INSERTs, UPDATEs or DELETEs made here will be rollback'd at the end.
 *
 * @param <R> The type this context operation returns.
 */
public abstract class NonTransactional<R> extends BaseWrapper<R> {
	
	public NonTransactional() {
		super();
	}

	@Override
	protected void beforeRun(Connection cn) throws SQLException {
	}

	/**
	 * Rolls back even on success, so nothing done through this connection is ever committed.
	 */
	@Override
	protected void afterRun(Connection cn) throws SQLException {
		// Discards any modification made in this context
		cn.rollback();
	}

}
