/*
 * Holds the settings of one query executor, adding a thread pool size and a priority to the base
 * executor configuration.
 */
package pl.edu.sybeto.cocos.services.query.executor.config;

public class CocosExecutorConfiguration extends CocosExecutorConfigurationBase {

    private static final long serialVersionUID = 907946032079185719L;

    /**
     * Boxed, so it stays null when no value was set.
     */
    private Integer threadPoolSize;

    private Integer priority;

    public Integer getThreadPoolSize() {
        return threadPoolSize;
    }

    public void setThreadPoolSize(Integer threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

}
