/*
 * Rewrites table references while an ANTLR parse tree of a SQL query is walked. Each unqualified
 * table name that matches a configured placeholder key is replaced in the token stream with a
 * qualified name built from the database prefix, the aggregable database name and the mapped
 * table. setRewriter must be called before the walk, because enterTable_name writes its edits to
 * that rewriter.
 */
package pl.edu.sybeto.cocos.services.parsers;

import java.util.Map;

import org.antlr.v4.runtime.TokenStreamRewriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.IdentifierContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Table_nameContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParserBaseListener;

@Component
@Scope("prototype")
public class AggregableTablesListener extends SQLParserBaseListener implements RewritableListener {

    /**
     * Maps placeholder names to real table names and is parsed from a SpEL map literal in
     * configuration. Keys are compared with the identifier's exact text, so matching is
     * case-sensitive.
     */
    @Value("#{${cocos.query.user.aggregableTablePlaceholders}}")
    private Map<String, String> aggregableTable;
    @Value("${cocos.impala.aggregableDatabaseName}")
    private String aggregableDatabaseName;
    @Value("${cocos.impala.databasePrefix}")
    private String databasePrefix;

    private TokenStreamRewriter rewriter;

    @Override
    public void setRewriter(TokenStreamRewriter rewriter) {
        this.rewriter = rewriter;
    }

    @Override
    public void enterTable_name(Table_nameContext ctx) {
        // an unqualified placeholder name is replaced by the matching table in the aggregable database
        if (ctx.DOT().size() == 0 && aggregableTable.keySet().contains(ctx.identifier(0).getText())) {
            IdentifierContext tableIdentifier = ctx.identifier(0);
            // Example: prefix "dev_" and database "agg" give "dev_agg", so a placeholder mapped to
            // t becomes dev_agg.t.
            String databaseName = databasePrefix + aggregableDatabaseName;
            // Only the rewriter's output changes; the original tokens stay in the stream, so later
            // listeners still see the placeholder text.
            rewriter.replace(tableIdentifier.start, tableIdentifier.stop,
                    databaseName + "." + aggregableTable.get(tableIdentifier.getText()));
        }
        super.enterTable_name(ctx);
    }

}
