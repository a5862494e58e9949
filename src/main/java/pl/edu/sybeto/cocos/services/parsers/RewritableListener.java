/*
 * Lets a listener receive the TokenStreamRewriter that collects its edits to the query text.
 */
package pl.edu.sybeto.cocos.services.parsers;

import org.antlr.v4.runtime.TokenStreamRewriter;

public interface RewritableListener {
    void setRewriter(TokenStreamRewriter rewriter);
}
