/*
 * Marks a file query as resumable when the outermost query has an ORDER BY clause, found while the
 * parse tree is walked. It changes only the query passed to setQuery and never rewrites SQL text.
 * With order 0 it ranks ahead of the offset and limit listeners.
 */
package pl.edu.sybeto.cocos.services.parsers;

import static pl.edu.sybeto.cocos.services.parsers.ParsersCommons.isPrimaryQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Orderby_clauseContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParserBaseListener;

@Component
@Scope("prototype")
@Order(0)
public class OrderByListener extends SQLParserBaseListener implements QueryAwareListener {

    /**
     * Must be set before the walk. A null query or one that is not a file query is left untouched,
     * because instanceof fails for both.
     */
    private CocosQuery query;

    @Override
    public void enterOrderby_clause(Orderby_clauseContext ctx) {
        // an ordered primary query can be resumed from an offset
        if (isPrimaryQuery(ctx.getParent())) {
            if (query instanceof CocosUserFileQuery) {
                ((CocosUserFileQuery) query).setResumable(true);
            }
        }
        super.enterOrderby_clause(ctx);
    }

    @Override
    public void setQuery(CocosQuery query) {
        this.query = query;
    }

}
