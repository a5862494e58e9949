package pl.edu.sybeto.cocos.services.maintenance;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosConfigurationService;
import pl.edu.sybeto.cocos.services.api.CocosSimulationService;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;

/**
 * It is responsible for :
 * <ul>
 * <li>Initializing {@link CocosMaintenanceExecutor} with multiple {@link CocosMaintenanceTaskPerformer} tasks</li>
 * <li>Providing multimap(task to simulations) for *maintence* configurations.</li>
 * </ul>
 */
@Component
public class CocosMaintenanceTasksManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(CocosMaintenanceTasksManager.class);

    /**
     * Represents Configuration for all simulations.
     */
    private static final String DEFAULT_SIMULATION_ID_PLACEHOLDER = "";

    @Autowired
    private CocosConfigurationService configurationProvider;

    @Autowired
    private CocosSimulationService simulationService;

    @Autowired
    private ApplicationContext context;

    /**
     * Maintenance executor, which runs all registered {@link #tasks}.
     */
    private CocosMaintenanceExecutor executor;

    /**
     * All registered tasks to perform.
     */
    private Map<String, CocosMaintenanceTaskPerformer> tasks = new HashMap<>();

    /**
     * Creates {@link #executor} and registers all tasks to execute.
     * 
     * @throws ClassNotFoundException
     *             May be thrown by {@link Class#forName(String)} used by
     *             {@link #prepareTasks(String)}.
     */
    @PostConstruct
    @SuppressWarnings("unchecked")
    public void initialize() throws ClassNotFoundException {
        // Each entry names a task whose configurations are then looked up under "maintenence".
        List<String> maintenanceConfiguration = configurationProvider.fetchConfiguration(new ConfigurationDescriptor("maintenenceConfiguration"), List.class);

        for (String task : maintenanceConfiguration) {
            prepareTasks(task);
        }

        // The executor bean is fetched only when there is at least one task, so with no tasks
        // nothing is scheduled.
        if (tasks.size() > 0) {
            executor = context.getBean(CocosMaintenanceExecutor.class);
            executor.registerTasks(tasks);
        }
    }

    /**
     * Based on are there many configuration of one task, then they are scheduled to run on all {@link CocosSimulation}s or on a subset of them.
     */
    private void prepareTasks(String task) throws ClassNotFoundException {
        ConfigurationDescriptor descriptor = new ConfigurationDescriptor("maintenence").setPrimary(task);
        List<CocosConfiguration<CocosMaintenanceTasksBaseConfiguration>> configurations = configurationProvider.fetchAllConfigurations(descriptor,
                CocosMaintenanceTasksBaseConfiguration.class);

        // A single configuration is assumed to be a task configuration and runs with null
        // simulation ids; a relation configuration here would fail the cast.
        if (configurations.size() == 1) { //nothing to map here
            CocosMaintenanceTasksConfiguration taskConfig = (CocosMaintenanceTasksConfiguration) configurations.get(0).getConfiguration();
            appendTask(taskConfig, null);
        } else { //mapping needed
            Map<String, Collection<String>> simulationMappings = mapConfigurations(configurations);
            List<String> defaultSimulationIds = prepareDefaultSimulationList(simulationMappings);

            for (CocosConfiguration<CocosMaintenanceTasksBaseConfiguration> configuration : configurations) {
                // Relation configurations only contribute simulation mappings and create no task
                // themselves.
                if (configuration.getConfiguration() instanceof CocosMaintenanceTasksConfiguration) {
                    CocosMaintenanceTasksConfiguration taskConfig = (CocosMaintenanceTasksConfiguration) configuration.getConfiguration();
                    // The first configuration with a given business id wins; later ones are only
                    // logged.
                    if (!tasks.containsKey(taskConfig.getTaskBussinesId())) {
                        Collection<String> simulationIds = simulationMappings.get(taskConfig.getTaskBussinesId());
                        // An empty-string secondary marks the default entry, which expands to every
                        // simulation not named by any other mapping.
                        if (simulationIds.contains(DEFAULT_SIMULATION_ID_PLACEHOLDER)) {
                            appendTask(taskConfig, defaultSimulationIds);
                        } else {
                            appendTask(taskConfig, simulationIds);
                        }

                    } else {
                        LOGGER.warn("Task id duplication: '{}'", taskConfig.getTaskBussinesId());
                    }
                }
            }
        }
    }

    /**
     * This method creates tasks that are going to be run by the {@link #executor}.
     * 
     * @param taskConfig
     *            Configuration, from which the task is created.
     * @param simulationIds
     *            Simulations, for which the given configuration exists.
     * @throws ClassNotFoundException
     *             May be thrown by {@link Class#forName(String)}.
     */
    private void appendTask(CocosMaintenanceTasksConfiguration taskConfig, Collection<String> simulationIds) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        CocosMaintenanceTaskPerformer executor = context.getBean((Class<CocosMaintenanceTaskPerformer>) Class.forName(taskConfig.getExecutorClazz()), taskConfig,
                simulationIds);
        // A later put with the same id would replace the earlier performer.
        tasks.put(taskConfig.getTaskBussinesId(), executor);
    }

    /**
     * Default configuration is for simulations, that were not specified in simulationMappings.
     */
    private List<String> prepareDefaultSimulationList(Map<String, Collection<String>> simulationMappings) {
        // Example: simulations A, B, C with mappings {t1: [A], t2: [""]} leave defaults [B, C].
        List<String> defaultSimulationIds = simulationService.getSimulations().stream().map(sim -> sim.getBusinessId()).collect(Collectors.toList());
        simulationMappings.values().forEach(defaultSimulationIds::removeAll);
        return defaultSimulationIds;
    }

    /**
     * Creates multimap [task -&gt; simulations]
     * 
     * @param configurations
     *            Configurations for all simulations, from which the multimap is created.
     * @return simulation multimap.
     */
    private Map<String, Collection<String>> mapConfigurations(List<CocosConfiguration<CocosMaintenanceTasksBaseConfiguration>> configurations) {
        Multimap<String, String> multimap = HashMultimap.create();
        for (CocosConfiguration<CocosMaintenanceTasksBaseConfiguration> cocosConfiguration : configurations) {
            // HashMultimap drops duplicate task/simulation pairs.
            multimap.put(cocosConfiguration.getConfiguration().getTaskBussinesId(), cocosConfiguration.getSecondary());
        }
        return multimap.asMap();
    }
}
