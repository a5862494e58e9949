/*
 * Rewrites database-qualified table names in a user query so that the placeholder database points
 * at the user's own database, and rejects any other qualification. setRewriter and setQuery must
 * be called before the walk. With prototype scope, each lookup gets its own instance for this
 * per-query state.
 */
package pl.edu.sybeto.cocos.services.parsers;

import org.antlr.v4.runtime.TokenStreamRewriter;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQueryBase;
import pl.edu.sybeto.cocos.services.metadata.CocosDatabaseMetadataUtils;
import pl.edu.sybeto.cocos.services.parsers.exceptions.UnsupportedSqlStatementException;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParserBaseListener;

/**
 * Listener replacing user database placeholder with real user database name
 * 
 * 
 */
@Component
@Scope(value = "prototype")
public class UserDatabaseListener extends SQLParserBaseListener implements RewritableListener, QueryAwareListener {
	@Value("${cocos.query.user.databasePlaceholder}")
	private String userDatabasePlaceholder;
	@Value("${cocos.impala.databasePrefix}")
	private String databasePrefix;

	private TokenStreamRewriter rewriter;
	private CocosQuery query;

	@Override
	public void enterTable_name(SQLParser.Table_nameContext ctx) {
		// Unqualified names have no DOT and pass through unchanged.
		if (ctx.DOT().size() > 0) {
			if (!(query instanceof CocosUserQueryBase)) {
				throw new UnsupportedSqlStatementException(ctx.getText());
			}
			// Only the two-part form placeholder.table is accepted, and the placeholder match
			// ignores case. A three-part name or any other database fails.
			if (ctx.identifier().size() != 2 || !StringUtils.equalsIgnoreCase(ctx.identifier(0).getText(), userDatabasePlaceholder)) {
				throw new UnsupportedSqlStatementException(ctx.getText());
			}

			SQLParser.IdentifierContext databaseIdentifier = ctx.identifier(0);
			String databaseName = CocosDatabaseMetadataUtils.getDatabaseName(query.getSimulation(), ((CocosUserQueryBase) query).getUser());
			databaseName = databasePrefix + databaseName;

			// Only the database identifier's tokens are replaced. For placeholder.t, the result
			// reads the prefix plus the resolved name, then .t, with the table part kept as
			// written.
			rewriter.replace(databaseIdentifier.start, databaseIdentifier.stop, databaseName);
		}
		super.enterTable_name(ctx);
	};

	@Override
	public void setRewriter(TokenStreamRewriter rewriter) {
		this.rewriter = rewriter;
	}

	@Override
	public void setQuery(CocosQuery query) {
		this.query = query;
	}
}
