/*
 * Keeps metadata about the shared catalogue and about users' own Impala tables. A user table is
 * registered from a create-table query by running DESCRIBE on it and recording its columns. It is
 * later looked up by owner and name, sampled with a limited SELECT, and dropped when its creating
 * query is marked deleted. Every Impala statement gets its table name from qualifiedTableName,
 * which checks the name and builds the prefixed per-simulation, per-user database name.
 */
package pl.edu.sybeto.cocos.services.metadata;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosDatabaseMetadataService;
import pl.edu.sybeto.cocos.services.api.CocosUserService;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosTableNotFoundException;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosColumn;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosColumnType;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosFunction;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosMetadata;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosTable;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosUserTable;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryResultMetadata;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryResultRow;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery;
import pl.edu.sybeto.cocos.services.api.model.query.events.CocosSimulationQueryStatusChangeEvent;
import pl.edu.sybeto.cocos.services.database.impala.ImpalaDatabaseClient;
import pl.edu.sybeto.cocos.services.database.impala.ImpalaExecutionResult;
import pl.edu.sybeto.cocos.services.database.repositories.CocosFunctionRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosTableRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosUserQueryRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosUserTableRepository;

@Component
public class CocosDatabaseMetadataServiceImpl implements CocosDatabaseMetadataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CocosDatabaseMetadataServiceImpl.class);

    @Value("${cocos.query.user.databasePlaceholder}")
    private String userDatabasePlaceholder;

    @Value("${cocos.impala.databasePrefix}")
    private String databasePrefix;

    /**
     * Kept as text and appended directly after LIMIT in the sample query.
     */
    @Value("${cocos.impala.tableSampleDataLimit}")
    private String sampleDataLimit;

    @Autowired
    private CocosTableRepository tableRepository;

    @Autowired
    private CocosUserTableRepository userTableRepository;

    @Autowired
    private CocosFunctionRepository functionRepository;

    @Autowired
    private CocosUserService userService;

    @Autowired
    private CocosUserQueryRepository queryRepository;

    @Autowired
    private ImpalaDatabaseClient databaseClient;

    /**
     * The method takes no arguments, so the cache holds a single entry. Later calls return the
     * tables and functions read at the first call for as long as that entry stays cached.
     */
    @Transactional(readOnly = true)
    @Override
    @Cacheable(value = "getMetadata")
    public CocosMetadata getMetadata() {
        List<CocosTable> tables = tableRepository.findAll();
        List<CocosFunction> functions = functionRepository.findAll();
        return new CocosMetadata(tables, functions);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void buildUserTableFromQuery(CocosUserCreateTableQuery createTableQuery) {
        // Runs in its own transaction and reloads the query by id, so the entity changed at the
        // end is the one managed here rather than the caller's copy.
        createTableQuery = (CocosUserCreateTableQuery) queryRepository.findOne(createTableQuery.getId());
        CocosUserTable userTable = new CocosUserTable();
        userTable.setCreateTableQuery(createTableQuery);
        userTable.setName(createTableQuery.getTableName());
        userTable.setDescription(createTableQuery.getDescription());
        userTable.setOwner(createTableQuery.getUser());
        userTable.setSimulation(createTableQuery.getSimulation());
        userTableRepository.save(userTable);
        ImpalaExecutionResult result = databaseClient.executeImmediately("DESCRIBE " + qualifiedTableName(userTable) + ";");
        // Each DESCRIBE row gives the column name, its type and, when present, a comment used as
        // the description. Columns are added in the order Impala lists them.
        for (List<String> data : result.getRows()) {
            CocosColumn cocosColumn =  new CocosColumn();
            cocosColumn.setTable(userTable);
            cocosColumn.setName(data.get(0));
            cocosColumn.setColumnType(CocosColumnType.fromDatabase(data.get(1)));
            if (data.size() > 2) {
                cocosColumn.setDescription(data.get(2));
            }
            userTable.getColumns().add(cocosColumn);
        }

        // Links the reloaded query to its new table; because the query is a managed entity, the
        // change is written at commit.
        createTableQuery.setUserTable(userTable);
    }

    @Override
    public List<CocosUserTable> getUserTables(CocosSimulation simulation) {
        CocosUser user = userService.getCurrentUser();
        return userTableRepository.findByOwnerAndSimulation(user, simulation);
    }

    @Override
    public CocosUserTable getUserTableByName(String tableName) {
        // Resolves the owner from the current user, and throws CocosTableNotFoundException with
        // that user's id when no table matches.
        CocosUser user = userService.getCurrentUser();
        CocosUserTable table = userTableRepository.findByOwnerAndName(user, tableName);
        if (table == null) {
            throw new CocosTableNotFoundException(tableName, userService.getCurrentUser().getId());
        }
        return table;
    }

    @Override
    public CocosUserTable getUserTableByName(String tableName, Long userId) {
        // Same lookup, but for an explicitly given user id instead of the current user.
        CocosUser user = userService.fetchUser(userId);
        CocosUserTable table = userTableRepository.findByOwnerAndName(user, tableName);
        if (table == null) {
            throw new CocosTableNotFoundException(tableName, userId);
        }
        return table;
    }

    @Override
    public String getUserDatabasePlaceholder() {
        return userDatabasePlaceholder;
    }

    @Override
    @Cacheable(value = "getSampleData", key = "{#tableName, @userService.currentUser.id}")
    @Transactional(transactionManager = "impalaTransactionManager")
    public CocosQueryExecution getSampleData(String tableName) {
        CocosUserTable table = getUserTableByName(tableName);
        return fetchSampleData(table);
    }

    @Override
    @Cacheable(value = "getSampleData")
    @Transactional(transactionManager = "impalaTransactionManager")
    public CocosQueryExecution getSampleData(String tableName, Long userId) {
        CocosUser user = userService.fetchUser(userId);
        CocosUserTable table = userTableRepository.findByOwnerAndName(user, tableName);
        if (table == null) {
            throw new CocosTableNotFoundException(tableName, userId);
        }
        return fetchSampleData(table);
    }

    /**
     * Builds an in-memory execution result from one Impala query and does not save it. The
     * metadata and every row point back to the execution, and rows are numbered from 0 in result
     * order: three rows get 0, 1 and 2.
     */
    private CocosQueryExecution fetchSampleData(CocosUserTable table) {
        ImpalaExecutionResult result = databaseClient.executeImmediately("SELECT * FROM " + qualifiedTableName(table) + " LIMIT " + sampleDataLimit + ";");
        CocosQueryExecution execution = new CocosQueryExecution();
        CocosQueryResultMetadata metadata = new CocosQueryResultMetadata();
        metadata.setValues(result.getColumns());
        metadata.setQueryResult(execution);
        execution.setMetadata(metadata);
        AtomicInteger rowNumber = new AtomicInteger();
        // The counter is an AtomicInteger because the lambda cannot change a local variable, and
        // sequential keeps the numbers in row order.
        List<CocosQueryResultRow> rows = result.getRows().stream().sequential().map(r -> {
                    CocosQueryResultRow row = new CocosQueryResultRow();
                    row.setQueryResult(execution);
                    row.setRowNumber(rowNumber.getAndIncrement());
                    row.setValues(r);
                    return row;
                }
        ).collect(Collectors.toList());
        execution.setRows(rows);
        return execution;
    }

    /**
     * Handles only status changes whose source is a create-table query now marked DELETED; the
     * condition filters out all other events before this method runs.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @EventListener(condition = "#this.event.source instanceof T(pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery) and #this.event.source.status == T(pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus).DELETED")
    public void onCocosSimulationQueryStatusChangeEvent(CocosSimulationQueryStatusChangeEvent event) {
        CocosUserCreateTableQuery createTableQuery = (CocosUserCreateTableQuery) event.getSource();
        String tableName = createTableQuery.getTableName();
        CocosUserTable table = userTableRepository.findByOwnerAndName(createTableQuery.getUser(), tableName);
        // A missing table is only logged, so the event is ignored when no table is registered for
        // that owner and name.
        if (table == null) {
            LOGGER.info("Table not found for tableName:{} and user:{}", tableName, createTableQuery.getUser());
        } else {
            // The Impala table is dropped before the record is deleted, so if the DROP throws, the
            // record is kept.
            databaseClient.executeImmediately("DROP TABLE " + qualifiedTableName(table) + ";");
            userTableRepository.delete(table);
        }
    }

    /**
     * A name inside backticks cannot contain a backtick, so null, empty and backtick-containing
     * names are rejected. The result is the prefix, then the database name, then the quoted table:
     * prefix p_, simulation sim1, user 7 and name t give p_sim1_7.`t`.
     */
    private String qualifiedTableName(CocosUserTable table) {
        String name = table.getName();
        if (name == null || name.isEmpty() || name.indexOf('`') >= 0) {
            throw new IllegalArgumentException("Invalid table name: " + name);
        }
        CocosUser user = table.getCreateTableQuery().getUser();
        CocosSimulation simulation = table.getCreateTableQuery().getSimulation();
        return databasePrefix + CocosDatabaseMetadataUtils.getDatabaseName(simulation, user) + ".`" + name + "`";
    }

}
