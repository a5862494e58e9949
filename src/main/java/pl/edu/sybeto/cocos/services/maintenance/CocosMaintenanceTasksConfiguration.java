package pl.edu.sybeto.cocos.services.maintenance;

import java.util.HashMap;
import java.util.Map;

/**
 * Class holding all configuration needed by THE maintenance task performer (see {@link CocosThreadPoolMaintenanceExecutorImpl}). <br/>
 * {@link #triggerPeriod} and {@link #triggerInitialDelay} are described in {@link PeriodicTrigger}.
 */
public class CocosMaintenanceTasksConfiguration extends CocosMaintenanceTasksBaseConfiguration {

    /**
     * Full class path of the {@link CocosMaintenanceTaskPerformer}. It's a {@link Class#forName(String)} compliant string.
     */
    private String executorClazz;

    /**
     * Period of the {@link PeriodicTrigger} in milliseconds.
     */
    private long triggerPeriod;

    /**
     * Initial delay of the {@link PeriodicTrigger} in milliseconds.
     */
    private long triggerInitialDelay;

    /**
     * Any additional parameters needed by the maintenance task performer.
     */
    private Map<String, Object> params = new HashMap<>();

    /**
     * See {@link CocosMaintenanceTasksConfiguration#triggerPeriod}.
     */
    public long getTriggerPeriod() {
        // Used directly as the PeriodicTrigger period, so it must be positive.
        return triggerPeriod;
    }

    /**
     * See {@link CocosMaintenanceTasksConfiguration#triggerPeriod}.
     */
    public void setTriggerPeriod(long triggerPeriod) {
        this.triggerPeriod = triggerPeriod;
    }

    /**
     * See {@link CocosMaintenanceTasksConfiguration#triggerInitialDelay}.
     */
    public long getTriggerInitialDelay() {
        return triggerInitialDelay;
    }

    /**
     * See {@link CocosMaintenanceTasksConfiguration#triggerInitialDelay}.
     */
    public void setTriggerInitialDelay(long triggerInitialDelay) {
        // Only values above zero are applied as an initial delay; zero or negative means start
        // without delay.
        this.triggerInitialDelay = triggerInitialDelay;
    }

    /**
     * See {@link CocosMaintenanceTasksConfiguration#executorClazz}.
     */
    public String getExecutorClazz() {
        return executorClazz;
    }

    /**
     * See {@link CocosMaintenanceTasksConfiguration#executorClazz}.
     */
    public void setExecutorClazz(String executorClazz) {
        this.executorClazz = executorClazz;
    }

    /**
     * Returns single parameter from {@link #params} for the given key.
     * 
     * @param key
     *            Key of the fetched parameter.
     * @return fetched parameter.
     */
    public Object getParam(String key) {
        // Returns null for an absent key; callers casting to a primitive must ensure the key
        // exists.
        return params.get(key);
    }

    /**
     * See {@link #params}.
     */
    public void setParams(Map<String, Object> params) {
        // The given map is stored as is, not copied, so later changes to it are visible here.
        this.params = params;
    }

    /**
     * Returns all parameters stored in this configuration. See {@link CocosMaintenanceTasksConfiguration#params}.
     */
    public Map<String, Object> getParams() {
        return params;
    }

}
