/*
 * Builds a tree of SubSelectData describing which tables and subselects a query reads, and which
 * of their columns its select list uses. buildSubSelect collects the table primaries of one query
 * level and recurses into each derived table, passing that table's alias. For every table or
 * subselect it attaches the select-list columns and asterisks that could refer to it.
 * PartitionRoutineListener uses the result to trace a column back to a partitioned table.
 */
package pl.edu.sybeto.cocos.services.parsers;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

import pl.edu.sybeto.cocos.services.parsers.analize.SubSelectData;
import pl.edu.sybeto.cocos.services.parsers.analize.TableData;
import pl.edu.sybeto.cocos.services.parsers.analize.TableDataColumn;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Column_referenceContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Derived_columnContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Derived_tableContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Qualified_asteriskContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Select_listContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Table_nameContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Table_primaryContext;

public class QueryStructureAnalizer {

    /**
     * The top-level analysis has no alias, so the root SubSelectData's alias is null.
     */
    public SubSelectData analize(ParserRuleContext ctx) {
        return buildSubSelect(ctx, null);
    }

    private SubSelectData buildSubSelect(ParserRuleContext ctx, String subSelectAlias) {
        // A matching table primary is not searched into, so tables inside a derived table under it
        // stay out of this level; they are reached through the recursion below.
        List<Table_primaryContext> tables = ParsersCommons.fetchChildren(ctx.children, Table_primaryContext.class, Derived_tableContext.class);
        SubSelectData mainSelectData = new SubSelectData(subSelectAlias);

        for (Table_primaryContext table : tables) {
            // The table primary's identifier serves as the alias; it is null when absent.
            String tableAlias = table.identifier() != null ? table.identifier().getText() : null;
            Optional<Derived_tableContext> derived = ParsersCommons.fetchFirstChild(table.children, Derived_tableContext.class);

            // The select list is searched from ctx rather than from the table, so every table at
            // this level is matched against the same select list. get() in the helpers below
            // throws if ctx contains none.
            Optional<Select_listContext> selectList = ParsersCommons.fetchFirstChild(ctx.children, Select_listContext.class);
            if (derived.isPresent()) {
                SubSelectData subselect = buildSubSelect(derived.get(), tableAlias);
                // A subselect has no table name, so null is passed and only its alias, or
                // unqualified references, can match.
                subselect.addColumns(appendAsterixToTable(selectList, subselect.getAlias(), null));
                subselect.addColumns(appendColumnsToTable(selectList, subselect.getAlias(), null));
                mainSelectData.addSelection(subselect);
            } else {
                Optional<Table_nameContext> tableNameContext = ParsersCommons.fetchFirstChild(table.children, Table_nameContext.class);
                // get() throws if a table primary holds neither a derived table nor a table name.
                String tableName = tableNameContext.get().getText();
                TableData tableData = new TableData(tableAlias, tableName);
                tableData.addColumns(appendAsterixToTable(selectList, tableAlias, tableName));
                tableData.addColumns(appendColumnsToTable(selectList, tableAlias, tableName));
                mainSelectData.addSelection(tableData);
            }
        }

        return mainSelectData;
    }

    private List<TableDataColumn> appendColumnsToTable(Optional<Select_listContext> selectList, String tableAlias, String tableName) {

        List<TableDataColumn> columns = new ArrayList<>();
        // Each select item contributes only its first column reference. For example, f(a, b)
        // yields only a, and an item made only of literals adds nothing.
        for (Derived_columnContext columnContext : ParsersCommons.fetchChildren(selectList.get().children, Derived_columnContext.class, Derived_tableContext.class)) {
            Optional<Column_referenceContext> columnReference = ParsersCommons.fetchFirstChild(columnContext.children, Column_referenceContext.class);
            if (columnReference.isPresent()) {
                // The AS clause gives the column's alias; without one the alias is null.
                String columnAlias = columnContext.as_clause() == null ? null : columnContext.as_clause().identifier().getText();

                if (columnReference.get().DOT().size() > 0) {
                    // a qualified column belongs only to the table it names
                    // The last identifier is the column and the ones before it name the table, so
                    // schema.table.column matches a table named schema.table.
                    String columnReferenceName = columnReference.get().identifier(columnReference.get().DOT().size()).getText();
                    String text = columnReference.get().getText();
                    // Example: for the text s.t.c with column c, the substring stops before ".c",
                    // leaving s.t.
                    String tableReferenceName = text.substring(0, text.length() - columnReferenceName.length() - 1);
                    if (tableReferenceName.equals(tableName) || tableReferenceName.equals(tableAlias)) {
                        columns.add(new TableDataColumn(columnAlias, columnReferenceName));
                    }
                } else {
                    String columnReferenceName = columnReference.get().identifier(0).getText();
                    // Without a qualifier the column could belong to any table at this level, so
                    // it is attached to every one.
                    columns.add(new TableDataColumn(columnAlias, columnReferenceName));
                }
            }
        }

        return columns;
    }

    private List<TableDataColumn> appendAsterixToTable(Optional<Select_listContext> selectList, String tableAlias, String tableName) {
        List<TableDataColumn> columns = new ArrayList<>();
        for (Qualified_asteriskContext asterixContext : ParsersCommons.fetchChildren(selectList.get().children, Qualified_asteriskContext.class, Derived_tableContext.class)) {
            // A qualified t.* adds a "*" column only to the table named or aliased t, while a bare
            // * adds one to every table.
            if (asterixContext.identifier() != null) {
                String tableReferenceName = asterixContext.identifier().getText();
                if (tableReferenceName.equals(tableName) || tableReferenceName.equals(tableAlias)) {
                    columns.add(new TableDataColumn(null, "*"));
                }
            } else {
                columns.add(new TableDataColumn(null, "*"));
            }
        }
        return columns;
    }
}
