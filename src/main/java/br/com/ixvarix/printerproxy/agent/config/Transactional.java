package br.com.ixvarix.printerproxy.agent.config;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A TRANSACTIONAL context. Some arbitrary operations are allowed, changes will only be committed at the end.
 * 
 * This is useful for most operations, preventing inconsistences.
 *
 * @param <R> The type this context operation returns.
 */
public abstract class Transactional<R> extends BaseWrapper<R> {
	
	public Transactional() {
		super(true);
	}

	@Override
	protected void beforeRun(Connection cn) throws SQLException {
		// beginTransaction is an empty hook in BaseWrapper; the transaction relies on the
		// provider's connection having auto-commit turned off.
		beginTransaction(cn);
	}

	@Override
	protected void afterRun(Connection cn) throws SQLException {
		// Commits only after run returns normally; on failure BaseWrapper rolls back instead.
		cn.commit();
	}

}
