/*
 * Contract for filling a text template with named parameter values; the mail sender renders
 * subject, plain and HTML bodies through it.
 */
package pl.edu.sybeto.cocos.services.mailSender;

import java.util.Map;

public interface ContentParser {
    /**
     * Method returns string, which is after 'parsing'
     * parser replaces parameters from template with it's values
     * @param data
     * @param parameters map with values of parameters
     * @return
     */
    String parse(String data, Map<String, Object> parameters);
}
