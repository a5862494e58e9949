/*
 * Renders a template with Spring Expression Language: text between #{ and } is evaluated with
 * every parameter bound as a variable, so "Total: #{#count}" with count 3 gives "Total: 3".
 */
package pl.edu.sybeto.cocos.services.mailSender;

import java.util.Map;

import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

/**
 * Implementation of content parser, which uses SPEL 
 *
 */
@Component
public class SpELContentParser implements ContentParser  {
    @Override
	public String parse(final String data, final Map<String, Object> parameters) {
        ExpressionParser parser = new SpelExpressionParser();
        Expression expr = parser.parseExpression(data, new TemplateParserContext());
        StandardEvaluationContext context = new StandardEvaluationContext();
        // parameters must not be null, since its entries are iterated; each key becomes a variable
        // referenced with a # prefix.
        for (Map.Entry<String, Object> entry: parameters.entrySet()) {
        	context.setVariable(entry.getKey(), entry.getValue());
        }
        return expr.getValue(context, String.class);
    }
}
