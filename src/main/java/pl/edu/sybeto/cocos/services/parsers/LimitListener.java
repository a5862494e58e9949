/*
 * Enforces a row limit on the outermost query while a parse tree is walked. A primary table
 * expression without a LIMIT gets one appended, and an existing LIMIT is replaced by a capped
 * value. getLimit derives the cap from the query kind. File queries subtract their offset from the
 * requested limit, streaming queries keep the requested limit, and other queries look up a
 * configured limit keyed by query class name and simulation business id. Both the query and the
 * rewriter must be set before the walk.
 */
package pl.edu.sybeto.cocos.services.parsers;

import static pl.edu.sybeto.cocos.services.parsers.ParsersCommons.isPrimaryQuery;

import org.antlr.v4.runtime.TokenStreamRewriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosConfigurationService;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserStreamingQuery;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Limit_clauseContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Table_expressionContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParserBaseListener;

@Component
@Scope("prototype")
@Order(100)
public class LimitListener extends SQLParserBaseListener implements RewritableListener, QueryAwareListener {

    private final int DEFAULT_LIMIT = 100;

    private TokenStreamRewriter rewriter;
    private CocosQuery query;

    @Autowired
    private CocosConfigurationService configurationService;

    @Value("${cocos.query.limit.key}")
    private String queryLimitKey;

    @Override
    public void enterTable_expression(Table_expressionContext ctx) {
        if (ctx.limit_clause() == null && isPrimaryQuery(ctx)) {
            // The text is inserted after the expression's last token, so "FROM t WHERE x" ends up
            // as "FROM t WHERE x limit N". Passing null means that no limit was requested.
            rewriter.insertAfter(ctx.stop, " limit " + getLimit(null));
        }
        super.enterTable_expression(ctx);
    }

    @Override
    public void enterLimit_clause(Limit_clauseContext ctx) {
        if (isPrimaryQuery(ctx.parent)) {
            try {
                // A limit that is not a plain integer literal throws NumberFormatException and is
                // replaced by the limit used when nothing is requested.
                int currentLimit = Integer.parseInt(ctx.numeric_value_expression().getText());
                applyLimit(ctx, getLimit(currentLimit));

            } catch (NumberFormatException exc) {
                applyLimit(ctx, getLimit(null));
            }
        }
        super.enterLimit_clause(ctx);
    }

    private void applyLimit(Limit_clauseContext ctx, Integer potentialLimit) {
        rewriter.replace(ctx.numeric_value_expression().start, ctx.numeric_value_expression().stop, potentialLimit);
    }

    private int getLimit(Integer currentLimit) {
        Integer limit = null;

        if (query instanceof CocosUserFileQuery) {
            // file queries are resumed from an offset, so the remaining rows are reduced by it
            Long offset = ((CocosUserFileQuery) query).getOffset();
            // Example: a limit of 500 with an offset of 200 gives 300, and the last branch below
            // returns 300. With no requested limit the value is Integer.MAX_VALUE, which the first
            // branch returns unchanged.
            limit = (int) (currentLimit != null ? (offset != null ? currentLimit - offset : currentLimit) : Integer.MAX_VALUE);
        } else if (query instanceof CocosUserStreamingQuery) {
            // Streaming queries return here and skip the capping below. A requested limit is kept
            // as is, and an absent one becomes Integer.MAX_VALUE.
            return currentLimit != null ? currentLimit : Integer.MAX_VALUE;
        } else {
            ConfigurationDescriptor desc = new ConfigurationDescriptor(queryLimitKey).setPrimary(query.getClass().getSimpleName())
                    .setSecondary(query.getSimulation().getBusinessId());
            // A null or non-positive configured value makes the branches below fall back to
            // DEFAULT_LIMIT.
            limit = configurationService.fetchConfiguration(desc, Integer.class);
        }

        // Example with a configured limit of 50: no request gives 50, a request of 80 gives 50,
        // and a request of 20 gives 20. With no configured limit, no request gives 100 and a
        // request of 300 is capped to 100.
        if (currentLimit == null && (limit != null && limit > 0)) {
            return limit;
        } else if (currentLimit == null) {
            return DEFAULT_LIMIT;
        } else if (limit == null || limit < 0) {
            return currentLimit > DEFAULT_LIMIT ? DEFAULT_LIMIT : currentLimit;
        } else {
            return currentLimit > limit ? limit : currentLimit;
        }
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
