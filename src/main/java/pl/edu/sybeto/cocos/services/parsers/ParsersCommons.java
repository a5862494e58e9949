/*
 * Static helpers for navigating ANTLR parse trees. Upward searches walk a context's ancestors, and
 * downward depth-first searches walk a list of children and can skip given subtree types. The
 * listeners use isPrimaryQuery to tell the outermost query from nested ones.
 * QueryStructureAnalizer uses the child searches to collect tables and columns.
 */
package pl.edu.sybeto.cocos.services.parsers;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RuleContext;
import org.antlr.v4.runtime.tree.ParseTree;

import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Select_sublistContext;
import pl.edu.sybeto.cocos.services.parsers.sql.SQLParser.Table_expressionContext;

public class ParsersCommons {

    protected ParsersCommons() {
    }

    /**
     * A context is primary when no ancestor is a table expression or a select sublist, meaning it
     * is not nested in a subquery. The context itself is not tested, so a table expression passed
     * in can still be primary.
     */
    public static boolean isPrimaryQuery(RuleContext ctx) {
        return !hasAsParent(ctx, Table_expressionContext.class) && !hasAsParent(ctx, Select_sublistContext.class);
    }

    public static boolean hasAsParent(RuleContext ctx, Class<?> clazz) {
        if (ctx.parent == null) {
            return false;
        }
        if (clazz.isInstance(ctx.parent)) {
            return true;
        }
        return hasAsParent(ctx.parent, clazz);
    }

    /**
     * Returns the nearest matching ancestor, or absent once the root is passed. The context itself
     * is never returned.
     */
    public static <T> Optional<T> getFirstParent(RuleContext ctx, Class<T> clazz) {
        if (ctx.parent == null) {
            return Optional.absent();
        }
        if (clazz.isInstance(ctx.parent)) {
            return Optional.of(clazz.cast(ctx.parent));
        }

        return getFirstParent(ctx.parent, clazz);
    }

    public static <T> Optional<T> fetchFirstChild(List<ParseTree> children, Class<T> clazz, Class<?>... ignored) {
        for (ParseTree child : children) {
            if (clazz.isInstance(child)) {
                return Optional.of(clazz.cast(child));
            } else if (Arrays.stream(ignored).anyMatch(e -> e.isInstance(child))) {
                continue;
            }
            if (child instanceof ParserRuleContext) {
                // The recursive call passes no ignored classes, so skipping applies only to the
                // top-level children. A derived table nested deeper is searched into.
                Optional<T> subChild = fetchFirstChild(((ParserRuleContext) child).children, clazz);
                if (subChild.isPresent()) {
                    return subChild;
                }
            }
        }
        return Optional.absent();
    }

    /**
     * Collects every match in document order. A matching node is not searched further, so matches
     * nested inside it are not returned. The ignored types are dropped in the recursion, as in
     * fetchFirstChild.
     */
    public static <T> List<T> fetchChildren(List<ParseTree> children, Class<T> clazz, Class<?>... ignored) {
        List<T> result = new ArrayList<>();
        for (ParseTree child : children) {
            if (clazz.isInstance(child)) {
                result.add(clazz.cast(child));
            } else if (Arrays.stream(ignored).anyMatch(e -> e.isInstance(child))) {
                continue;
            } else if (child instanceof ParserRuleContext) {
                result.addAll(fetchChildren(((ParserRuleContext) child).children, clazz));
            }
        }
        return result;
    }
}
