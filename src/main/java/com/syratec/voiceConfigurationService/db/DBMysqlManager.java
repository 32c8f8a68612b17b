/*
 * Runs MySQL statements through a Spring JdbcTemplate over a shared Tomcat connection pool,
 * exposed as one lazily created instance. setDataSource must be called first: it installs the
 * pool, the template and a transaction manager in static fields that every query method and the
 * transaction helpers read. Each query method logs a formatted copy of the query and builds the
 * statement with createPreparedStatementCreator. It retries up to ConfManager's retry limit on
 * connection, concurrency or uncategorized failures, purging the pool when the server reports a
 * read-only connection. Other handled failures end the call at once, and handled failures come
 * back as -1 or null.
 */
package com.syratec.voiceConfigurationService.db;

import com.syratec.voiceConfigurationService.db.tables.IntMysqlRowMapper;
import com.syratec.voiceConfigurationService.manager.BEManager;
import com.syratec.voiceConfigurationService.manager.ConfManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.UncategorizedDataAccessException;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class DBMysqlManager
{
	private static volatile DBMysqlManager dbManager = null;
	private static final Logger logger = LoggerFactory.getLogger(DBMysqlManager.class);
	/**
	 * Static and unsynchronized. These are set only by setDataSource and stay null until then, in
	 * which case mysqlGetConnection returns null and startTransaction returns no status.
	 */
	private static DataSource dbcp = null;
	private static DataSourceTransactionManager txnManager = null;
	private static JdbcTemplate jdbcTemplate = null;


	private DBMysqlManager()
	{
	}

	/**
	 * Logs a Spring data-access failure with its root and most specific causes and does not
	 * rethrow it.
	 */
	public void printException(DataAccessException e)
	{
		logger.warn("DB Exception root cause [" + e.getRootCause() + "] specific cause [" + e.getMostSpecificCause()
				+ "] error message [" + e.getMessage() + "] ");
	}

	public void printSQLException(SQLException ex)
	{
		int i = 0;
		// Iterating an SQLException walks its chained exceptions and their causes. Each
		// SQLException met is logged as one warning with its SQLState, vendor error code, message
		// and its own cause chain.
		for( Throwable e : ex )
		{
			if( e instanceof SQLException )
			{
				SQLException sqlException = (SQLException) e;
				String message = "DB SQLException SQLState [" + sqlException.getSQLState() + "] error code ["
						+ sqlException.getErrorCode() + "] message [" + sqlException.getMessage() + "] ";

				Throwable t = sqlException.getCause();

				// The counter is shared across the whole walk, so at most 1024 cause lines are
				// appended in total, which bounds the message length however long the chains are.
				while(t != null && i++ < 1024)
				{
					message += "\nDB SQLException cause:" + t;
					t = t.getCause();
				}

				logger.warn(message);
			}
		}
	}

	/**
	 * Runs a trivial SELECT 1 through the one-row path so that the pool opens a connection and
	 * setup problems reach the log at this call rather than at the first real query; the result is
	 * discarded.
	 */
	public void initConnectionPool()
	{
		logger.debug("initConnectionPool");
		IntMysqlRowMapper mapper = new IntMysqlRowMapper();
		mysqlExecSelectOneRow("SELECT 1 ", null,mapper);
	}

	/**
	 * Must run before any query or transaction call. It replaces all three static fields, so
	 * calling it again switches every later call to the new pool.
	 */
	public void setDataSource(DataSource basicDataSource){
		logger.debug("DBMysqlManager setDataSource");
		dbcp = basicDataSource;
		jdbcTemplate = new JdbcTemplate(dbcp);
		txnManager = new DataSourceTransactionManager();
		txnManager.setDataSource( dbcp );
	}

	/**
	 * Double-checked locking on a volatile field creates one instance; the instance holds no state
	 * of its own, because everything lives in the static fields.
	 */
	public static DBMysqlManager instance()
	{
		if(dbManager == null)
		{
			synchronized(DBMysqlManager.class)
			{
				if(dbManager == null)
				{
					dbManager = new DBMysqlManager();
				}
			}
		}
		return dbManager;
	}

	/**
	 * Returns null when isTransaction is false or no data source has been set. Otherwise it starts
	 * a transaction with default propagation and isolation, and that status must later be passed
	 * to commit or rollback with the same flag.
	 */
	public TransactionStatus startTransaction(boolean isTransaction) {

		TransactionStatus status = null;
		if (!isTransaction ) return status;
		if (txnManager == null ) return status;

		TransactionDefinition def = new DefaultTransactionDefinition();
		status = txnManager.getTransaction(def);

		return status;
	}

	/**
	 * With isTransaction false, or with no transaction manager, this does nothing, which matches
	 * the null status startTransaction returned in those cases.
	 */
	public void commit(TransactionStatus status, boolean isTransaction) {
		if (!isTransaction) return;
		if (txnManager == null ) return;

		txnManager.commit( status );
	}

	public void rollback(TransactionStatus status, boolean isTransaction) {
		if (!isTransaction ) return;
		txnManager.rollback( status );
	}
	
	/**
	 * Returns a connection borrowed from the pool, which the caller must close, or null when no
	 * data source is set or borrowing fails; the borrow time is logged at info.
	 */
	public Connection mysqlGetConnection()
	{
		if (dbcp == null){
			return null;
		}
		Connection con = null;
		try {
			long startTime = System.nanoTime();
			con = dbcp.getConnection();
			long endTime = System.nanoTime();
			// Converts nanoseconds to whole milliseconds by integer division, e.g. 2,700,000 ns
			// logs as 2.
			long duration = (endTime - startTime) / 1000000;
			logger.info("mysqlGetConnection took time in ms [" + duration  + "] ");

		} catch (SQLException ex) {
			printSQLException(ex);
		}
		return con;
	}

	/**
	 * Runs a data-changing statement and returns JdbcTemplate's affected-row count. A result of -1
	 * means a null or empty query, a failure that is not retried, or every attempt failing.
	 */
	public int mysqlExecute(final String query, final Object[] parameters)
	{
		
		int i;
		if (query==null || query.isEmpty()){
			logger.warn("Cannot execute sql request because the query is empty ");

			return -1;
		}

		// The goal here is to be able to retry the connection in case that the database cant handle all requests at once
		int response = -1;
		long startTime                  = System.nanoTime();
		long endTime                    = System.nanoTime();
		// Formatted only for the log; the statement itself is built from query and parameters.
		String PBQuery  = BEManager.instance().sqlParamsFormat(query, parameters);
		logger.info("PBQuery ["+PBQuery+"]");
		// A retry limit of 0 or less makes no attempt and falls through to the -1 return.
		for(i = 0; i < ConfManager.instance().getDBMaxRetry(); i++)
		{
			try
			{
				// Reset on each attempt, so the timing logged after the retries run out measures
				// only from the start of the last attempt.
				startTime                  = System.nanoTime();
				PreparedStatementCreator pstc = createPreparedStatementCreator(query,parameters);
				response = jdbcTemplate.update( pstc );
				endTime                 = System.nanoTime();
				logger.info("PBQuery response {"+response+"}("+((endTime-startTime)/1000000)+"msec)");
				return response;
			}
			catch(UncategorizedDataAccessException ex)
			{
				// Recreate connection if it has been set as Read-only
				if (ex.getCause()!=null &&
						ex.getCause() instanceof SQLException &&
						ex.getRootCause()!=null &&
						(
						( ((SQLException) ex.getCause()).getErrorCode() == 1290
								    || ex.getCause().getMessage().contains("read-only"))
								))
				{
					logger.info("Read-only connection detected, connection pool cleaning initiated");
					// Error code 1290, or a cause message containing read-only, marks a read-only
					// server. Purging discards the pooled connections so the next attempt opens a
					// fresh one, and one new connection is borrowed and closed straight away.
					dbcp.getPool().purge();
					JdbcUtils.closeConnection(mysqlGetConnection());
				}
				else
				{
					printException(ex);
					
				}
			}
			catch(ConcurrencyFailureException | DataAccessResourceFailureException ex)
			{
				printException(ex);
			}
			catch(Exception ex)
			{
				// Any other failure is logged and ends the call without another attempt.
				printException((DataAccessException) ex);
				endTime                 = System.nanoTime();
				logger.warn("PBQuery Error ("+((endTime-startTime)/1000000)+"msec)");
				return -1;
			}
		}

		endTime                 = System.nanoTime();
		logger.warn("PBQuery Error Retries ("+((endTime-startTime)/1000000)+"msec)");
		return -1;
	}




	/**
	 * Returns the single mapped row, or null for an empty query, no rows, a failure that is not
	 * retried, or retries that run out. Callers therefore cannot tell an absent row from an error
	 * by the result alone.
	 */
	public <T> T mysqlExecSelectOneRow(final String query, final Object[] params, final RowMapper<T> mapper)
	{
		logger.debug("mysqlExecSelectOneRow 1");

		if (query==null || query.isEmpty()){
			logger.warn("The query is empty in select one row ");

			return null;
		}

		// The goal here is to be able to retry the connection in case that the database cant handle all requests at once
		int i;
		ArrayList<T> list = null;
		long startTime                  = System.nanoTime();
		long endTime                    = System.nanoTime();
		long duration                   = 0;
		String PBQuery                  = BEManager.instance().sqlParamsFormat(query, params);
		logger.debug("debug printing took time in ms:"+((endTime-startTime)/1000000));
		// The formatted query passes through Jsoup's basic whitelist before logging, which strips
		// markup outside that whitelist from the log line.
		logger.info("PBQuery [{}]", StringUtils.isEmpty(PBQuery) ? "" : Jsoup.clean(PBQuery,Whitelist.basic()));

		for(i = 0; i < ConfManager.instance().getDBMaxRetry(); i++)
		{
			try
			{
				startTime                  = System.nanoTime();
				PreparedStatementCreator pstc = createPreparedStatementCreator(query,params);
				list = (ArrayList<T>) jdbcTemplate.query(pstc,mapper);
				
				endTime                 = System.nanoTime();
				duration                = (endTime - startTime)/1000000;
				if(list == null || list.isEmpty())
				{
					logger.info("PBQuery no response ("+duration+"msec) ");
					return null;
				}

				// Two or more rows make singleResult throw. That exception is not one of the
				// retried types, so the general handler below returns null.
				T response = DataAccessUtils.singleResult(list);
				String sResponse = response!=null?response.toString():"";
				logger.info("PBQuery response {"+Jsoup.clean(sResponse,Whitelist.basic())+"}("+duration+"msec) ");
				return response;
			}
			catch(UncategorizedDataAccessException ex)
			{

				// Recreate connection if it has been set as Read-only
				if (ex.getCause()!=null &&
						ex.getCause() instanceof SQLException &&
						ex.getRootCause()!=null &&
						(
						( ((SQLException) ex.getCause()).getErrorCode() == 1290
								    || ex.getCause().getMessage().contains("read-only"))
								))
				{
					logger.info("Read-only connection detected, connection pool cleaning initiated");
					dbcp.getPool().purge();
					JdbcUtils.closeConnection(mysqlGetConnection());
				}
				else
				{
					printException(ex);
					
				}
			}
			catch(ConcurrencyFailureException | DataAccessResourceFailureException ex)
			{
				printException(ex);
			}
			catch(Exception ex)
			{
				// Exceptions outside Spring's data-access hierarchy are logged as plain text
				// instead.
				if (ex instanceof DataAccessException) printException((DataAccessException) ex);
				else logger.warn("PBQuery exception [" + ex + "] ");
				endTime                 = System.nanoTime();
				logger.warn("PBQuery Error ("+((endTime-startTime)/1000000)+"msec) ");
				return null;
			}
		}

		endTime                 = System.nanoTime();
		logger.warn("PBQuery Error Retries ("+((endTime-startTime)/1000000)+"msec) ");
		return null;
	}

	/**
	 * Runs a query and flattens its result into one map from column name to value. It returns null
	 * for an empty query, a failure that is not retried, or retries that run out.
	 */
	public Map<String, Object> mysqlExecSelectMap(final String query, final Object[] params)
	{

		if (query==null || query.isEmpty()){
			return null;
		}

		// The goal here is to be able to retry the connection in case that the database cant handle all requests at once
		int i;
		long startTime                  = System.nanoTime();
		long endTime                    = 0;
		long duration                   = 0;

		String PBQuery                  = BEManager.instance().sqlParamsFormat(query, params);
		logger.info("PBQuery ["+PBQuery+"]");

		for(i = 0; i < ConfManager.instance().getDBMaxRetry(); i++)
		{
			try
			{
				startTime               = System.nanoTime();
				PreparedStatementCreator pstc = createPreparedStatementCreator(query,params);
				final Map<String,Object> response = jdbcTemplate.query( pstc , new ResultSetExtractor<Map<String,Object>>(){
					@Override
					public Map<String, Object> extractData(ResultSet rs) throws SQLException, DataAccessException {
						Map<String, Object> map = new HashMap<String, Object>();
						ResultSetMetaData meta = rs.getMetaData();
						int columns = meta.getColumnCount();

						// Every row writes into the same map, so later rows overwrite earlier
						// ones: rows (id=1, name=a) and (id=2, name=b) yield {id=2, name=b}. No
						// rows yield an empty map, not null.
						while (rs.next()) {
							for (int i = 1; i <= columns; ++i) {
								// Keys come from getColumnName, so two result columns with the
								// same name collapse into one entry.
								map.put(meta.getColumnName(i), rs.getObject(i));
							}
						}

						return map;
					}

				});

				endTime                 = System.nanoTime();
				duration                = (endTime - startTime)/1000000;
				logger.info("PBQuery {"+ BEManager.instance().parseJson(response)+"}("+duration+"msec) ");
				return response;
			}
			catch(UncategorizedDataAccessException ex)
			{
				// Recreate connection if it has been set as Read-only
				if (ex.getCause()!=null &&
						ex.getCause() instanceof SQLException &&
						ex.getRootCause()!=null &&
						(
						( ((SQLException) ex.getCause()).getErrorCode() == 1290
								    || ex.getCause().getMessage().contains("read-only"))
								))
				{
					logger.info("Read-only connection detected, connection pool cleaning initiated");
					dbcp.getPool().purge();
					JdbcUtils.closeConnection(mysqlGetConnection());
				}
				else
				{
					printException(ex);
					
				}
			}
			catch(ConcurrencyFailureException | DataAccessResourceFailureException ex)
			{
				printException(ex);
			}
			catch(Exception ex)
			{
				logger.warn("Unrecoverable DB DataAccessException occured");
				printException((DataAccessException) ex);
				endTime                 = System.nanoTime();
				logger.warn("PBQuery Error ("+((endTime-startTime)/1000000)+"msec)");
				return null;
			}
		}

		endTime                 = System.nanoTime();
		logger.warn("PBQuery Error Retries ("+((endTime-startTime)/1000000)+" msec)");
		return null;
	}

	/**
	 * Returns every mapped row, or an empty list when none match, and null for an empty query, a
	 * failure that is not retried, or retries that run out. With isInfoLog true the rows are
	 * logged at info; with false only the timing is logged at info and the rows go to debug.
	 */
	public <T> List<T> mysqlExecSelectMultiRows(final String query, final Object[] params, final RowMapper<T> mapper,final boolean isInfoLog)
	{
		if (query==null || query.isEmpty()){
			logger.warn("The query is empty ");
			return null;
		}

		// Not reset per attempt, so each logged duration also covers the formatting and any
		// earlier failed attempts.
		long startTime   = System.nanoTime();
		long endTime     = System.nanoTime();
		long duration    = 0;

		String PBQuery  = BEManager.instance().sqlParamsFormat(query, params);
		logger.info("PBQuery ["+PBQuery+"]");

		endTime   = System.nanoTime();
		duration  = (endTime - startTime)/1000000;

		logger.debug("debug printing took time in ms:"+duration);

		int i;

		// The goal here is to be able to retry the connection in case that the database cant handle all requests at once
		for(i = 0; i < ConfManager.instance().getDBMaxRetry(); i++)
		{
			try
			{
				PreparedStatementCreator pstc = createPreparedStatementCreator(query,params);
				List<T> response = jdbcTemplate.query(pstc,mapper);
				endTime               = System.nanoTime();
				duration              = (endTime - startTime)/1000000;
				
				if(isInfoLog)
				{
					logger.info("PBQuery {"+BEManager.instance().parseJson(response)+"}("+duration+"msec)");
				}
				else
				{
					logger.info("PBQuery took "+duration+"msec");
					logger.debug("PBQuery {"+BEManager.instance().parseJson(response)+"}");
				}	
				return response;
			}
			catch(UncategorizedDataAccessException ex)
			{
				// Recreate connection if it has been set as Read-only
				if (ex.getCause()!=null &&
						ex.getCause() instanceof SQLException &&
						ex.getRootCause()!=null &&
						(
						( ((SQLException) ex.getCause()).getErrorCode() == 1290
								    || ex.getCause().getMessage().contains("read-only"))
								))
				{
					logger.info("Read-only connection detected, connection pool cleaning initiated");
					dbcp.getPool().purge();
					JdbcUtils.closeConnection(mysqlGetConnection());
				}
				else
				{
					printException(ex);
					
				}
			}
			catch(ConcurrencyFailureException | DataAccessResourceFailureException ex)
			{
				printException(ex);
			}
			catch(Exception ex)
			{
				logger.warn("Unrecoverable DB DataAccessException occured");
				if (ex instanceof DataAccessException) printException((DataAccessException) ex);
				else logger.warn("PBQuery exception [" + ex + "] ");
				endTime               = System.nanoTime();
				logger.warn("PBQuery Error ("+((endTime-startTime)/1000000)+"msec) ");
				return null;
			}
		}

		endTime   = System.nanoTime();
		logger.warn("PBQuery Error Retries ("+((endTime-startTime)/1000000)+"msec) ");
		return null;
	}

	/**
	 * Binds params by position using JDBC's 1-based indexes, e.g. {"abc", 5} gives setObject(1,
	 * "abc") and setObject(2, 5). Null params leave the placeholders unbound, and the array length
	 * must match the query's placeholder count; JdbcTemplate closes the statement after use.
	 */
	public PreparedStatementCreator createPreparedStatementCreator ( final String query, final Object[] params) {
		return new PreparedStatementCreator()
		{
			@Override
			public PreparedStatement createPreparedStatement(Connection con) throws SQLException
			{
				PreparedStatement ps =
						con.prepareStatement( query);
				if (params == null ) return ps;

				for (int i = 0; i < params.length; i++) {
					ps.setObject(i + 1, params[i]);
				}
				return ps;
			}
		};
	}
}
