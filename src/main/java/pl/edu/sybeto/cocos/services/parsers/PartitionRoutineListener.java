/*
 * Replaces partition columns used as routine arguments with the constant 0 during validation. For
 * each routine invocation it analyses the nearest enclosing derived table, or the whole statement,
 * into tables and subselects with their selected columns. It then checks each column reference
 * under the invocation against a configured map from table name to partition column names.
 * isInvocationPartitioned follows unqualified columns into subselects that expose them or use a
 * wildcard, and follows qualified columns into the subselect whose alias matches the qualifier.
 */
package pl.edu.sybeto.cocos.services.parsers;

import com.google.common.base.Optional;

import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.TokenStreamRewriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.parsers.analize.Aliasable;
import pl.edu.sybeto.cocos.services.parsers.analize.QueryFetchedData;
import pl.edu.sybeto.cocos.services.parsers.analize.SubSelectData;
import pl.edu.sybeto.cocos.services.parsers.analize.TableData;
import pl.edu.sybeto.cocos.services.parsers.analize.TableDataColumn;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Column_referenceContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Derived_tableContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.IdentifierContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Routine_invocationContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.SqlContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParserBaseListener;

@Component
@Scope("prototype")
public class PartitionRoutineListener extends SQLParserBaseListener implements RewritableListener, ValidationListener {

    /**
     * Keys are table names or aliases and values are partition column names; both are matched by
     * exact text.
     */
    @Value("#{${cocos.query.validate.partitionSubstitution}}")
    private Map<String, List<String>> partitionDefinition;

    private TokenStreamRewriter rewriter;
    /**
     * The analyzer keeps no state between calls, so this one instance serves every invocation.
     */
    private QueryStructureAnalizer analizer = new QueryStructureAnalizer();

    @Override
    public void enterRoutine_invocation(Routine_invocationContext ctx) {

        // The analysis is rebuilt for every routine invocation, including nested invocations, each
        // of which enters this method separately.
        SubSelectData analizeData = prepareSubselectData(ctx);

        // No types are ignored, so column references inside nested invocations or subqueries under
        // this invocation are checked too.
        for (Column_referenceContext columnContext : ParsersCommons.fetchChildren(ctx.children, Column_referenceContext.class)) {

            // For a.b.c the DOT count is 2, so the table is identifier(1) = b and the column is
            // identifier(2) = c. With no dot the table is null and the column is identifier(0).
            IdentifierContext tableIdentifier = columnContext.DOT().size() > 0 ? columnContext.identifier(columnContext.DOT().size() - 1) : null;
            IdentifierContext columnIdentifier = columnContext.identifier(columnContext.DOT().size());

            for (Map.Entry<String, List<String>> partitionColumnDef : partitionDefinition.entrySet()) {
                if (isInvocationPartitioned(partitionColumnDef, analizeData, tableIdentifier, columnIdentifier)) {
                    // a partition column used as a routine argument is substituted with a constant
                    rewriter.replace(columnContext.start, columnContext.stop, 0);
                }
            }
        }
        super.enterRoutine_invocation(ctx);
    }

    private SubSelectData prepareSubselectData(Routine_invocationContext ctx) {
        Optional<Derived_tableContext> parentTable = ParsersCommons.getFirstParent(ctx, Derived_tableContext.class);
        if (parentTable.isPresent()) {
            return analizer.analize(parentTable.get());
        } else {
            // Outside any derived table the root SqlContext is analysed. get() throws if there is
            // no SqlContext ancestor, so every invocation must sit under one.
            return analizer.analize(ParsersCommons.getFirstParent(ctx, SqlContext.class).get());
        }
    }

    private boolean isInvocationPartitioned(Map.Entry<String, List<String>> partitionColumnDef, SubSelectData analizeData,
                                            IdentifierContext currentTableIdentifier, IdentifierContext currentColumnIdentifier) {
        String currentColumnName = currentColumnIdentifier.getText();

        // An unqualified column matches directly when the scope reads exactly one plain table
        // whose name or alias is the configured table, and the column is a partition column.
        if (currentTableIdentifier == null) {
            if (hasOneTableWithMatchingName(analizeData, partitionColumnDef.getKey())) {
                if (columnIsPartitioned(partitionColumnDef.getValue(), currentColumnName)) {
                    return true;
                }
            }
            // Otherwise each table is checked for a selected column whose name or alias equals the
            // reference and whose underlying name is a partition column. Example: in SELECT p AS x
            // FROM t, the reference x matches when p is a partition column of t.
            for (QueryFetchedData<?> querySelection : analizeData.getSelections()) {
                if (querySelection instanceof TableData) {
                    if (matchNameOrAlias((TableData) querySelection, partitionColumnDef.getKey()) &&
                            columnNameMatchOneOfReferencedAliasedWitchIsPartitioned(
                                    querySelection, partitionColumnDef.getValue(), currentColumnName)) {
                        return true;
                    }
                } else {
                    // A subselect is searched only when it exposes the column by name or alias, or
                    // selects a wildcard. The recursion then checks that subselect's own
                    // selections.
                    if (columnNameMatchOneOfReferencedAliasedWitchIsPartitioned(
                            querySelection, partitionColumnDef.getValue(), currentColumnName) || selectionContainsWildcard(querySelection)) {
                        // Without a match in this subquery the search goes on with the next one.
                        if (isInvocationPartitioned(partitionColumnDef, (SubSelectData) querySelection, null, currentColumnIdentifier)) {
                            return true;
                        }
                    }
                }
            }
        } else {
            // A qualified column needs a table that matches both the configured name and the
            // qualifier, so a qualifier naming another table never matches.
            String currentTableName = currentTableIdentifier.getText();
            for (QueryFetchedData<?> querySelection : analizeData.getSelections()) {
                if (querySelection instanceof TableData) {
                    if (tableNameMatch(partitionColumnDef.getKey(), (TableData) querySelection, currentTableName) &&
                            columnIsPartitioned(partitionColumnDef.getValue(), currentColumnName)) {
                        return true;
                    }
                } else {
                    // A subselect whose alias equals the qualifier decides the result alone. Its
                    // answer is returned even when false, which ends the search over the remaining
                    // selections.
                    if (currentTableName.equals(querySelection.getAlias())) {
                        return isInvocationPartitioned(partitionColumnDef, (SubSelectData) querySelection, null, currentColumnIdentifier);
                    }
                }
            }
        }
        return false;
    }

    private boolean selectionContainsWildcard(QueryFetchedData<?> querySelection) {
        // The analyzer records both bare and table-qualified asterisks as a column whose content
        // is exactly "*".
        return querySelection.getColumns().stream().anyMatch(col -> "*".equals(col.getContent()));
    }

    private boolean columnIsPartitioned(List<String> partitionedColumns, String columnName) {
        return partitionedColumns.contains(columnName);
    }

    /**
     * The reference is matched against a column's name or alias, but the partition test uses the
     * underlying name. So an alias of a partition column also counts.
     */
    private boolean columnNameMatchOneOfReferencedAliasedWitchIsPartitioned(QueryFetchedData<?> table, List<String> partitionedColumns, String columnName) {
        for (TableDataColumn column : table.getColumns()) {
            if (matchNameOrAlias(column, columnName)) {
                if (partitionedColumns.contains(column.getContent())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: for FROM sales s with configured key sales, the qualifier s matches, while a
     * qualifier naming any other table does not.
     */
    private boolean tableNameMatch(String partitionedTable, TableData table, String currentTableName) {
        return matchNameOrAlias(table, partitionedTable) && matchNameOrAlias(table, currentTableName);
    }

    /**
     * The reference is the receiver of equals, so a null content or alias simply fails to match.
     */
    private boolean matchNameOrAlias(Aliasable<String> identifier, String reference) {
        return reference.equals(identifier.getContent()) || reference.equals(identifier.getAlias());
    }

    /**
     * True only when the scope has exactly one selection and it is a plain table. With joins or
     * subselects, the per-selection checks in isInvocationPartitioned apply instead.
     */
    private boolean hasOneTableWithMatchingName(SubSelectData analizeData, String tableName) {
        if (analizeData.getSelections().size() == 1 && analizeData.getSelections().get(0) instanceof TableData) {
            return matchNameOrAlias((TableData) analizeData.getSelections().get(0), tableName);
        }
        return false;
    }

    @Override
    public void setRewriter(TokenStreamRewriter rewriter) {
        this.rewriter = rewriter;
    }
}
