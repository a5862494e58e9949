/*
 * Rejects any query that is not a single read-only select by throwing
 * UnsupportedSqlStatementException from the tree-walk callbacks, which stops the walk at the first
 * offending node. Data-change, schema, explain, session and index statements fail, as do parse
 * error nodes, lists of more than one statement and a top-level UNION. The exception message
 * carries the offending text.
 */
package pl.edu.sybeto.cocos.services.parsers;

import org.antlr.v4.runtime.tree.ErrorNode;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.parsers.exceptions.UnsupportedSqlStatementException;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParserBaseListener;

@Component
public class SingleSelectValidationListener extends SQLParserBaseListener {

	@Override
	public void enterData_change_statement(SQLParser.Data_change_statementContext ctx) {
		throw new UnsupportedSqlStatementException(ctx.getText());
	}

	@Override
	public void enterSchema_statement(SQLParser.Schema_statementContext ctx) {
		throw new UnsupportedSqlStatementException(ctx.getText());
	}

	@Override
	public void enterExplain_clause(SQLParser.Explain_clauseContext ctx) {
		throw new UnsupportedSqlStatementException(ctx.getText());
	}

	@Override
	public void enterSession_statement(SQLParser.Session_statementContext ctx) {
		throw new UnsupportedSqlStatementException(ctx.getText());
	}

	@Override
	public void enterIndex_statement(SQLParser.Index_statementContext ctx) {
		throw new UnsupportedSqlStatementException(ctx.getText());
	}

	/**
	 * Error nodes appear where the parser recovered from bad input, so malformed text is rejected
	 * here as well.
	 */
	@Override
	public void visitErrorNode(ErrorNode node) {
		throw new UnsupportedSqlStatementException(node.toString());
	}

	@Override
	public void enterSql_list(SQLParser.Sql_listContext ctx) {
		// For example, a list holding two sql children fails here, while a list with one child
		// passes.
		if (ctx.sql().size() > 1) {
			throw new UnsupportedSqlStatementException(ctx.getText());
		}
		super.enterSql_list(ctx);
	}

	@Override
	public void enterNon_join_query_expression(
			SQLParser.Non_join_query_expressionContext ctx) {
		if (ctx.UNION().size() > 0 && ParsersCommons.isPrimaryQuery(ctx)) {
			// we do allow unions in sub-queries
			throw new UnsupportedSqlStatementException(ctx.getText());
		}
		super.enterNon_join_query_expression(ctx);
	}
}
