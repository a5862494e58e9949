/*
 * Runs a user query as CREATE TABLE ... AS, so the result is stored in a per-user database instead
 * of being returned as rows. validateQuery must run first, because it is the only place that
 * creates the user database. call() then switches to the simulation's database, so the source
 * tables resolve there, while the fully qualified target name puts the new table in the user
 * database. On success, statistics are computed and table metadata is recorded; on failure after
 * the CREATE TABLE was accepted, the target table is dropped.
 */
package pl.edu.sybeto.cocos.services.query.executor.callable;

import com.cloudera.beeswax.api.QueryHandle;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosDatabaseMetadataService;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery;
import pl.edu.sybeto.cocos.services.metadata.CocosDatabaseMetadataUtils;
import pl.edu.sybeto.cocos.services.api.CocosQueryProcessorService;

@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class CocosClientCreateTableCallable extends CocosClientCallableBase<CocosUserCreateTableQuery> {

	@Autowired
	private CocosDatabaseMetadataService metadataService;
	@Autowired
	private CocosQueryProcessorService queryProcessor;
	/** Set once Impala accepted this execution's CREATE TABLE, so only its own table is dropped. */
	private boolean tableCreated;

	public CocosClientCreateTableCallable(CocosUserCreateTableQuery query) {
		super(query);
	}
	
	private String getCreateTableFromQueryString(String queryString) {
		return "CREATE TABLE " + getTableName() + " AS " + queryString;
	}

	@Override
	protected String getQueryString() {
		return getCreateTableFromQueryString(queryProcessor.processQuery(query));
	}

	@Override
	protected String getValidationQueryString() {
		return getCreateTableFromQueryString(queryProcessor.processValidationQuery(query));
	}

	@Override
	protected void preQuery() {
		// user database is created during validation
	}

	@Override
	protected CocosQueryExecution processResults(CocosQueryExecution result, QueryHandle handle) {
		tableCreated = true;
		databaseClient.getData(handle);
		return result;
	}

	@Override
	protected void postQuery(CocosQueryExecution result) {
		computeStats();	
		metadataService.buildUserTableFromQuery(query);
		super.postQuery(result);
	}

	@Override
	protected void handleError(Throwable e) {
		// A refused CREATE TABLE (e.g. the name is taken by an earlier table) drops nothing; IF
		// EXISTS lets this run when the statement failed before the table was written.
		if (tableCreated) {
			executeDdl("DROP TABLE IF EXISTS " + getTableName());
		}
	}
	
	private void createUserDatabase() {
		String databaseName = CocosDatabaseMetadataUtils.getDatabaseName(query.getSimulation(), query.getUser());
		databaseName = databasePrefix + databaseName;
		
		// IF NOT EXISTS lets the same simulation and user be validated repeatedly without the
		// statement failing.
		String ddl = "CREATE DATABASE IF NOT EXISTS " + databaseName + " LOCATION '/user/impala/databases/"+ databaseName + "';";
		executeDdl(ddl);
	}
	
	private void computeStats() {
		String ddl = "COMPUTE STATS " + getTableName();
		executeDdl(ddl);
	}
	
	private void executeDdl(String ddl) {
		QueryHandle handle = null;
		try {
			handle = databaseClient.executeQuery(ddl);
			// Reading the response before closing completes the statement; the finally closes the
			// handle even when the statement fails, so the exception still reaches the caller.
			List<List<String>> data = databaseClient.getData(handle);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Received ddl response: " + data.stream().sequential().map(r -> r.stream().collect(Collectors.joining(","))).collect(Collectors.joining("\n")));
			}
		} finally {
			databaseClient.closeQueryQuietly(handle);
		}
	}
	
	@Override
	@Transactional(transactionManager = "impalaTransactionManager")
	public void validateQuery() {
		createUserDatabase();
		switchDatabase();
		// The bare validation SQL is explained first and then the same SQL wrapped in CREATE
		// TABLE, so both the select and the table creation are checked.
		explainQuery(queryProcessor.processValidationQuery(query));
		explainQuery(getValidationQueryString());
	}
	
	private String getTableName() {
		String databaseName = CocosDatabaseMetadataUtils.getDatabaseName(query.getSimulation(), query.getUser());
		databaseName = databasePrefix + databaseName;
		// For a prefix p_, a database name d from CocosDatabaseMetadataUtils and a table name t,
		// this yields p_d.`t`.
		return databaseName + "." + quoteIdentifier(query.getTableName());
	}

	private static String quoteIdentifier(String identifier) {
		// A null name, or one that contains a backtick, is rejected, since a backtick would end
		// the quoted identifier early.
		if (identifier == null || identifier.indexOf('`') >= 0) {
			throw new IllegalArgumentException("Invalid table name: " + identifier);
		}
		return "`" + identifier + "`";
	}

}
