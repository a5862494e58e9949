/*
 * ANTLR error listener that turns the first lexer or parser error into a SqlProcessingException
 * instead of reporting and recovering.
 */
package pl.edu.sybeto.cocos.services.parsers;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

import pl.edu.sybeto.cocos.services.api.exceptions.SqlProcessingException;

public class ThrowingErrorListener extends BaseErrorListener {

    public static final ThrowingErrorListener INSTANCE = new ThrowingErrorListener();

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg,
            RecognitionException e) {
        throw new SqlProcessingException("line " + line + ":" + charPositionInLine + " " + msg);
    }
}
