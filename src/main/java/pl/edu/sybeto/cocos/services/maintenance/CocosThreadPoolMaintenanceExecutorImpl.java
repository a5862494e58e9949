/*
 * Hands each registered maintenance task to a Spring TaskScheduler, which runs it on that task's
 * own trigger.
 */
package pl.edu.sybeto.cocos.services.maintenance;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

/**
 * Run via ThreadPool {@link CocosMaintenanceTaskPerformer} tasks.
 */
@Component
public class CocosThreadPoolMaintenanceExecutorImpl implements CocosMaintenanceExecutor {

    /**
     * Scheduler bean that runs all maintenance tasks.
     */
    @Autowired
    private TaskScheduler maintenanceScheduler;

    @Override
    public void registerTasks(Map<String, CocosMaintenanceTaskPerformer> executors) {
        // The map keys are not used here; only the performers are scheduled.
        for (CocosMaintenanceTaskPerformer executor : executors.values()) {
            // Each task is scheduled with its own trigger, so period and initial delay can differ
            // between tasks.
            maintenanceScheduler.schedule(executor, executor.getTrigger());
        }
    }

}
