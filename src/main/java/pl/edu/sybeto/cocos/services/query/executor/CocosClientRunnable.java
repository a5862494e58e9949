/*
 * Runs one user query against Impala and records its outcome. Each instance is a prototype bean
 * bound to a single query. validateQuery switches to the simulation's database and logs the
 * EXPLAIN plan. run opens an execution record, switches database, builds and executes the SQL, and
 * stores either the mapped result rows or a success or failure status. Create-table queries are
 * wrapped as CREATE TABLE ... AS in a per-user database created on demand, and get statistics
 * computed instead of returning rows; start and finish events bracket each run.
 */
package pl.edu.sybeto.cocos.services.query.executor;

import com.cloudera.beeswax.api.QueryExplanation;
import com.cloudera.beeswax.api.QueryHandle;
import com.cloudera.beeswax.api.ResultsMetadata;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosQueryProcessorService;
import pl.edu.sybeto.cocos.services.api.CocosQueryResultService;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosQueryErrorException;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecutionStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery;
import pl.edu.sybeto.cocos.services.database.impala.ImpalaDatabaseClient;
import pl.edu.sybeto.cocos.services.metadata.CocosDatabaseMetadataUtils;
import pl.edu.sybeto.cocos.services.query.events.CocosQueryExecutionFinishedEvent;
import pl.edu.sybeto.cocos.services.query.events.CocosQueryExecutionStartedEvent;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

@Component
@Scope("prototype")
public class CocosClientRunnable implements CocosRunnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CocosClientRunnable.class);

    /**
     * User table names are concatenated straight into DDL, so only letters, digits and underscores
     * are accepted.
     */
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_]+");

    @Autowired
    private CocosQueryResultService queryResultService;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private ImpalaDatabaseClient databaseClient;

    @Autowired
    private CocosImpalaResultsMapper resultsetExtractor;

    @Autowired
    private CocosQueryProcessorService queryProcessor;

    private final CocosQuery query;

    /**
     * The query is fixed at construction, so each query needs its own instance, which the
     * prototype scope provides per lookup.
     */
    public CocosClientRunnable(CocosQuery query) {
        this.query = query;
    }

    @Override
    @Transactional(transactionManager = "impalaTransactionManager")
    public void validateQuery() {
        switchDatabase();
        QueryExplanation explanation = databaseClient.executeExplain(query.getQuery());
        String explanationText = explanation.getTextual();
        LOGGER.debug(explanationText);
    }

    /**
     * Issues USE with the simulation's business id so that unqualified table names in later
     * statements resolve against that simulation's database; the handle is closed even if
     * execution throws.
     */
    private void switchDatabase() {
        QueryHandle handle = null;
        try {
            handle = databaseClient.executeQuery("USE " + query.getSimulation().getBusinessId() + ";");
        } finally {
            databaseClient.closeQueryQuietly(handle);
        }
    }

    @Override
    @Authenticated
    @Transactional(transactionManager = "impalaTransactionManager")
    public void run() {
        // The record is created before the try, so the finally block always has a record to
        // finish, and it reads that record's start date to compute the execution time.
        CocosQueryExecution result = queryResultService.startExecution(query);

        QueryHandle handle = null;
        List<List<String>> results = null;
        ResultsMetadata metadata = null;
        try {
            switchDatabase();

            String queryString;
            // The table name is validated before the database is created, so an invalid name fails
            // before any DDL runs.
            if (query instanceof CocosUserCreateTableQuery) {
                String tableName = getTableName();
                createUserDatabase();
                queryString = "CREATE TABLE " + tableName + " AS " + query.getQuery();
            } else {
                queryString = queryProcessor.processQuery(query);
            }
            handle = databaseClient.executeQuery(queryString);
            // The Impala handle id and log context are stored on the query before the started
            // event is published, so listeners can read them.
            query.setQueryId(handle.getId());
            query.setQueryLogContext(handle.getLog_context());
            eventPublisher.publishEvent(new CocosQueryExecutionStartedEvent(query));
            if (!(query instanceof CocosUserCreateTableQuery)) {
                metadata = databaseClient.getMetadata(handle);
                results = databaseClient.getData(handle);
                // The mapper receives the record and returns the instance to keep, which replaces
                // result.
                result = resultsetExtractor.map(result, metadata, results);
            } else {
                computeStats();
                result.setStatus(CocosQueryExecutionStatus.SUCCESS);
            }
        } catch (CocosQueryErrorException | IllegalArgumentException e) {
            LOGGER.warn("User query execution failed: ", e);
            result.setStatus(CocosQueryExecutionStatus.FAILURE);
            result.setFailureMessage(e.getLocalizedMessage());
        } finally {
            result.setExecutionEndDate(new Date());
            // Execution time is in milliseconds: a start at 10:00:00.000 and an end at
            // 10:00:02.500 give 2500.
            result.setExecutionTime(result.getExecutionEndDate().getTime() - result.getExecutionStartDate().getTime());
            // The saved copy supplies the query for the finished event, and the handle is closed
            // last, after the record is stored.
            result = queryResultService.saveExecution(result);
            eventPublisher.publishEvent(new CocosQueryExecutionFinishedEvent(result.getQuery()));
            databaseClient.closeQueryQuietly(handle);
        }
    }

    /**
     * Returns the qualified name database.table, for example a user table results gives
     * <database>.results; a null or non-matching name throws IllegalArgumentException, which run
     * records as FAILURE.
     */
    private String getTableName() {
        String databaseName = CocosDatabaseMetadataUtils.getDatabaseName(query.getSimulation(),
                ((CocosUserCreateTableQuery) query).getUser());
        String userTableName = ((CocosUserCreateTableQuery) query).getTableName();
        if (userTableName == null || !TABLE_NAME_PATTERN.matcher(userTableName).matches()) {
            throw new IllegalArgumentException("Invalid table name: " + userTableName);
        }
        return databaseName + "." + userTableName;
    }

    private void createUserDatabase() {
        CocosUserCreateTableQuery createTableQuery = (CocosUserCreateTableQuery) query;
        String databaseName = CocosDatabaseMetadataUtils.getDatabaseName(createTableQuery.getSimulation(),
                createTableQuery.getUser());
        // IF NOT EXISTS lets later create-table queries by the same user reuse the database, which
        // is placed at a fixed path named after it.
        String ddl = "CREATE DATABASE IF NOT EXISTS " + databaseName + " LOCATION '/user/impala/databases/" + databaseName
                + "';";
        executeDdl(ddl);
    }

    private void computeStats() {
        // Reuses getTableName, so statistics are computed on the same validated qualified name
        // that the CREATE TABLE used.
        String ddl = "COMPUTE STATS " + getTableName();
        executeDdl(ddl);
    }

    private void executeDdl(String ddl) {
        QueryHandle handle = null;
        try {
            handle = databaseClient.executeQuery(ddl);
        } finally {
            databaseClient.closeQueryQuietly(handle);
        }
    }
}
