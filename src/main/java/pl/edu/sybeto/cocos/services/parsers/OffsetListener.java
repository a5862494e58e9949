/*
 * Shifts the outermost query's OFFSET by the offset carried on a file query, so that reading
 * resumes after rows already fetched. If the primary table expression has no OFFSET clause, one is
 * appended. If it has a numeric one, the file query's offset is added to it. Other query kinds,
 * and a null offset, leave the text unchanged. The rewriter and the query must be set before the
 * walk.
 */
package pl.edu.sybeto.cocos.services.parsers;

import static pl.edu.sybeto.cocos.services.parsers.ParsersCommons.isPrimaryQuery;

import org.antlr.v4.runtime.TokenStreamRewriter;
import org.springframework.context.annotation.Scope;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Offset_clauseContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Table_expressionContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParserBaseListener;

@Component
@Scope("prototype")
@Order(10)
public class OffsetListener extends SQLParserBaseListener implements RewritableListener, QueryAwareListener {

    private TokenStreamRewriter rewriter;
    private CocosQuery query;

    @Override
    public void enterTable_expression(Table_expressionContext ctx) {
        if (ctx.offset_clause() == null && isPrimaryQuery(ctx) && query instanceof CocosUserFileQuery) {
            Long offset = ((CocosUserFileQuery) query).getOffset();
            if (offset != null) {
                // Example: a file offset of 40 appends " OFFSET 40" after the expression's last
                // token.
                rewriter.insertAfter(ctx.stop, " OFFSET " + offset);
            }
        }
        super.enterTable_expression(ctx);
    }

    @Override
    public void enterOffset_clause(Offset_clauseContext ctx) {
        if (query instanceof CocosUserFileQuery && isPrimaryQuery(ctx.getParent())) {
            Long offset = ((CocosUserFileQuery) query).getOffset();
            if (offset != null) {
                try {
                    long currentOffset = Long.parseLong(ctx.numeric_value_expression().getText());
                    // Example: an existing OFFSET 10 with a file offset of 40 becomes OFFSET 50.
                    setOffset(ctx, offset + currentOffset);

                } catch (NumberFormatException exc) {
                    // An offset expression that is not a plain integer is replaced outright by the
                    // file offset, dropping the original expression.
                    setOffset(ctx, offset);
                }
            }
        }
        super.enterOffset_clause(ctx);
    }

    private void setOffset(Offset_clauseContext ctx, long potentialOffset) {
        rewriter.replace(ctx.numeric_value_expression().start, ctx.numeric_value_expression().stop, potentialOffset);
    }

    @Override
    public void setRewriter(TokenStreamRewriter rewriter) {
        this.rewriter = rewriter;
    }

    @Override
    public void setQuery(CocosQuery query) {
        this.query = query;
    }

}
