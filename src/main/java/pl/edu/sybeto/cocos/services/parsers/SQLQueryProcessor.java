/*
 * Parses a query's text into an ANTLR tree, then walks that one tree with every
 * SQLParserBaseListener bean in turn and returns the token text as the listeners edited it.
 * processQuery and processValidationQuery both go through handleQuery and differ only in whether
 * beans marked ValidationListener take part. All listeners share one TokenStreamRewriter over the
 * same token stream, so the replacements each listener makes pile up in the returned string.
 */
package pl.edu.sybeto.cocos.services.parsers;

import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.TokenStreamRewriter;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosQueryProcessorService;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLLexer;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParserBaseListener;

/**
 * Parses a query and runs the registered SQL listeners over it, returning the
 * rewritten query text.
 * 
 */
@Component
@Scope(value = "prototype")
public class SQLQueryProcessor implements CocosQueryProcessorService {

	/**
	 * Listener beans are looked up here on each call rather than injected once.
	 */
	@Autowired
	private ApplicationContext context;

	@Override
	public String processQuery(CocosQuery query) {
		return handleQuery(query, false);
	}

	@Override
	public String processValidationQuery(CocosQuery query) {
		return handleQuery(query, true);
	}

	private String handleQuery(CocosQuery query, boolean validation) {
		String queryString = query.getQuery();
		SQLLexer lexer = new SQLLexer(new ANTLRInputStream(queryString));
		lexer.addErrorListener(ThrowingErrorListener.INSTANCE);
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		// The rewriter records edits against the token stream without changing it, and getText at
		// the end renders the original tokens with every recorded edit applied.
		TokenStreamRewriter rewriter = new TokenStreamRewriter(tokens);

		SQLParser parser = new SQLParser(tokens);
		parser.addErrorListener(ThrowingErrorListener.INSTANCE);
		ParserRuleContext tree = parser.sql_list();
		ParseTreeWalker walker = new ParseTreeWalker();
		Collection<SQLParserBaseListener> listeners = context.getBeansOfType(SQLParserBaseListener.class).values();

		// Sorting by @Order or Ordered runs the listeners in a fixed sequence, and beans with no
		// order sort last.
		for (SQLParserBaseListener listener : Ordering.from(new AnnotationAwareOrderComparator()).sortedCopy(listeners)) {
			// Outside validation, ValidationListener beans are skipped, while listeners not marked
			// with it run in both modes.
			if (!validation && listener instanceof ValidationListener) {
				continue;
			}
			if (listener instanceof RewritableListener) {
				((RewritableListener) listener).setRewriter(rewriter);
			}
			if (listener instanceof QueryAwareListener) {
				((QueryAwareListener) listener).setQuery(query);
			}
			walker.walk(listener, tree);
		}

		return rewriter.getText();
	}
}
