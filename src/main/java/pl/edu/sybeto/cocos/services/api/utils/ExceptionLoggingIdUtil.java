/*
 * Logs an exception under a fresh id (put in the MDC as "exceptionId" while logging) and returns
 * the id, so users can quote it.
 */
package pl.edu.sybeto.cocos.services.api.utils;

import java.util.UUID;

import org.slf4j.MDC;

public abstract class ExceptionLoggingIdUtil {

    private static final String MDC_KEY = "exceptionId";

    /**
     * Does the actual logging.
     */
    protected abstract void loggingCode();

    public String logException() {
        String id = UUID.randomUUID().toString();
        MDC.put(MDC_KEY, id);
        try {
            loggingCode();
        } finally {
            MDC.remove(MDC_KEY);
        }
        return id;
    }
}
