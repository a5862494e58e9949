/*
 * Catalogue metadata and users' own tables.
 */
package pl.edu.sybeto.cocos.services.api;

import java.util.List;

import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosMetadata;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosUserTable;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery;

/**
 * The user-table lookups and the sample data each come in two forms, one with an explicit userId.
 * Sample data is returned as a CocosQueryExecution, the same type query executions use elsewhere,
 * and the user database placeholder is a plain String.
 */
public interface CocosDatabaseMetadataService {

    CocosMetadata getMetadata();

    void buildUserTableFromQuery(CocosUserCreateTableQuery createTableQuery);

    List<CocosUserTable> getUserTables(CocosSimulation simulation);

    CocosUserTable getUserTableByName(String tableName);

    CocosUserTable getUserTableByName(String tableName, Long userId);

    String getUserDatabasePlaceholder();

    CocosQueryExecution getSampleData(String tableName);

    CocosQueryExecution getSampleData(String tableName, Long userId);
}
