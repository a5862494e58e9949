package pl.edu.sybeto.cocos.services.maintenance;

import java.util.Map;

/**
 * Abstraction for executors that schedule and run {@link CocosMaintenanceTaskPerformer} tasks.
 * 
 */
public interface CocosMaintenanceExecutor {

    /**
     * Register maintenance tasks.
     * 
     * @param tasks
     *            Map of tasks that should be scheduled.
     */
    public void registerTasks(Map<String, CocosMaintenanceTaskPerformer> tasks);
}
