package pl.edu.sybeto.cocos.services.maintenance;

import org.springframework.scheduling.Trigger;

/**
 * Defines maintenance task.
 */
public interface CocosMaintenanceTaskPerformer extends Runnable {
    /**
     * 24 * 60 * 60 * 1000 = 86400000 milliseconds in one day.
     */
    public static final long MILIS_PER_DAY = (24 * 60 * 60 * 1000);

    /**
     * Get trigger for scheduling the task
     * 
     * @return Trigger for scheduling the task.
     */
    public Trigger getTrigger();
}
