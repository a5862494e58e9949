/*
 * Contract for a pool that runs queued queries for one executor configuration. The management
 * listener checks availability and then asks for the next query under a lock on the executor. A
 * configuration change that makes an executor obsolete causes the listener to replace it.
 */
package pl.edu.sybeto.cocos.services.query.executor;

import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfiguration;

public interface CocosQueryExecutor {

    /**
     * Returns true if and only if it should be possible to add more tasks to executor
     * @return true if and only if it should be possible to add more tasks to executor
     */
    public boolean isAvailable();
    
    /**
     * Returns false when nothing was submitted, either because no query is waiting or because the
     * pool refused it.
     */
    public boolean executeNextQuery();
    
    public void stop();

    public CocosExecutorConfiguration getConfiguration();

    /**
     * May either adjust the executor in place or mark it obsolete.
     */
    void changeConfiguration(CocosExecutorConfiguration configuration);

    /**
     * Once true, the executor accepts no more work and should be replaced.
     */
    boolean isObsolete();
}
