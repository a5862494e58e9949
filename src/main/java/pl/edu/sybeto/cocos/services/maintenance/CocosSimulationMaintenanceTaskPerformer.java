package pl.edu.sybeto.cocos.services.maintenance;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.PeriodicTrigger;

import pl.edu.sybeto.cocos.services.api.CocosQueryService;

/**
 * Constructs common objects needed by implementing maintenance tasks.
 * 
 */
public abstract class CocosSimulationMaintenanceTaskPerformer implements CocosMaintenanceTaskPerformer {

    /**
     * Business simulation ids, on which the {@link #run()} method should perform. <br/>
     * It may either mean run on subset or run on all simulations.
     */
    protected final Collection<String> simulationBusinessIds;

    /**
     * Trigger for scheduling the task with the {@link CocosMaintenanceExecutor}.
     */
    private final Trigger trigger;

    @Autowired
    protected CocosQueryService queryService;

    /**
     * @param conf
     *            Configuration from which the parameters are needed.
     * @param simulationBusinessIds
     *            See {@link CocosSimulationMaintenanceTaskPerformer#simulationBusinessIds}.
     */
    public CocosSimulationMaintenanceTaskPerformer(CocosMaintenanceTasksConfiguration conf, Collection<String> simulationBusinessIds) {
        // Null here means the task was built from a single configuration.
        this.simulationBusinessIds = simulationBusinessIds;
        // Period is in milliseconds and the trigger runs at fixed delay by default.
        this.trigger = new PeriodicTrigger(conf.getTriggerPeriod());
        // Only positive delays are set; PeriodicTrigger otherwise starts immediately.
        if (conf.getTriggerInitialDelay() > 0) {
            ((PeriodicTrigger) this.trigger).setInitialDelay(conf.getTriggerInitialDelay());
        }
    }

    /**
     * @return {@link #trigger}.
     */
    @Override
    public Trigger getTrigger() {
        return this.trigger;
    }

}
