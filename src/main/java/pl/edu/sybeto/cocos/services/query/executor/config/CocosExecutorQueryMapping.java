/*
 * Maps each query to the business id of the executor that must run it. At startup, initialize
 * loads the simulation ids and pulls every executor configuration from the provider, inverted to
 * key-to-executor. A configuration's key may leave the simulation or the query class open, so it
 * is expanded into concrete (simulation, class) keys stored in executorsMap. The passes run from
 * least to most specific, so later, narrower configurations overwrite earlier ones. getExecutorId
 * then looks up a query's own key in that map.
 */
package pl.edu.sybeto.cocos.services.query.executor.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosSimulationService;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosInternalServiceException;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosQueryErrorException;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.query.CocosAnonymousQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserStreamingQuery;
import pl.edu.sybeto.cocos.services.api.utils.HibernateProxyUtil;

@Component
public class CocosExecutorQueryMapping {

    /**
     * Maps a concrete (simulation id, query class) key to an executor business id; in this class
     * only initialize fills it, so simulations created after startup have no entries.
     */
    protected Map<CocosQueryExecutorKey, String> executorsMap = new HashMap<>();

    /**
     * Ids of all simulations at startup, used to expand configurations that leave the simulation
     * blank.
     */
    private Set<String> simulationBusinessIds;

    @Autowired
    private CocosExecutorConfigurationProvider configurationProvider;

    @Autowired
    private CocosSimulationService simulationService;

    /**
     * Throws CocosQueryErrorException when no configuration covered this query's simulation and
     * class.
     */
    public String getExecutorId(CocosQuery query) {
        CocosQueryExecutorKey key = getKey(query);
        String executorId = executorsMap.get(key);
        if (executorId == null) {
            throw new CocosQueryErrorException("Unsupported query: " + query);
        }
        return executorId;
    }

    private Map<CocosQueryExecutorKey, String> getConfigurations() {
        // Inverts the provider's configuration-to-key map; if two configurations carry equal keys,
        // only one of them remains.
        Map<CocosQueryExecutorKey, String> mappedConfigurations = new HashMap<>();
        Map<CocosExecutorConfigurationBase, CocosQueryExecutorKey> configurations = configurationProvider.getConfigurations();
        configurations.entrySet().stream().forEach(e -> {
            mappedConfigurations.put(e.getValue(),
                e.getKey().getBusinessId());
        });
        return mappedConfigurations;
    }

    private Optional<Entry<CocosQueryExecutorKey, String>> getDefaultExecutorConfiguration() {
        // Sort configurations in following order:
        // - default (no simulation, no secondary key configuration)
        Stream<Entry<CocosQueryExecutorKey, String>> configiurations = filterConfigurations(
            c -> StringUtils.isBlank(c.getKey().simulationBusinessName) && c.getKey().supportedClass == null);
        Set<Entry<CocosQueryExecutorKey, String>> configs = configiurations.collect(Collectors.toSet());
        // Only one configuration may leave both the simulation and the class open; with two or
        // more, startup fails and lists their executor ids.
        if (configs.size() > 1) {
            String executorsInfo = configs.stream().map(e -> e.getValue()).collect(Collectors.joining(", "));
            throw new CocosInternalServiceException("Multiple default executors found: " + executorsInfo);
        }
        // Empty when no default exists, in which case keys not covered by a narrower configuration
        // stay unmapped.
        return configs.stream().findFirst();
    }

    // TODO improve mechanism to resolve conflicting overriding configurations.
    @PostConstruct
    public void initialize() {
        // load available simulations
        List<CocosSimulation> simulations = simulationService.getSimulations();
        // Must be filled before the passes below, because getKeys expands blank simulations from
        // this set.
        simulationBusinessIds = simulations.stream().map(s -> s.getBusinessId()).collect(Collectors.toSet());

        // putAll overwrites earlier bindings, so precedence rises from default to class only, then
        // simulation only, then both. Example: default A, class-only CocosUserFileQuery B and
        // S1-only C give (S1, CocosUserFileQuery) C, (S2, CocosUserFileQuery) B and (S2,
        // CocosUserQuery) A.
        Optional<Entry<CocosQueryExecutorKey, String>> defaultConfiguration = getDefaultExecutorConfiguration();
        if (defaultConfiguration.isPresent()) {
            // fetch default configuration
            processConfiguration(defaultConfiguration.get());
        }

        // - secondary key without simulation id
        filterConfigurations(e -> StringUtils.isBlank(e.getKey().simulationBusinessName) && e.getKey().supportedClass != null).forEach(c -> {
            processConfiguration(c);
        });
        // - simulation id without secondary key
        filterConfigurations(e -> StringUtils.isNotBlank(e.getKey().simulationBusinessName) && e.getKey().supportedClass == null).forEach(c -> {
            // Runs after the class-only pass, so a simulation-wide configuration overrides
            // class-only bindings for that simulation.
            processConfiguration(c);
        });
        // - simulation id with secondary key
        filterConfigurations(e -> StringUtils.isNotBlank(e.getKey().simulationBusinessName) && e.getKey().supportedClass != null).forEach(c -> {
            processConfiguration(c);
        });
    }

    private Stream<Entry<CocosQueryExecutorKey, String>> filterConfigurations(Predicate<Entry<CocosQueryExecutorKey, String>> predicate) {
        // Calls the provider anew on each use, so initialize fetches the configurations four
        // times.
        return getConfigurations().entrySet().stream().filter(predicate);
    }

    private void processConfiguration(Entry<CocosQueryExecutorKey, String> configuration) {
        // fetch all supported keys for this configuration
        List<CocosQueryExecutorKey> keys = getKeys(configuration.getKey().simulationBusinessName, configuration.getKey().supportedClass);
        // bind all the keys with configuration
        executorsMap.putAll(keys.stream().collect(Collectors.toMap(k -> k, k -> configuration.getValue())));
    }

    private List<CocosQueryExecutorKey> getKeys(String simulationBusinessId, Class<? extends CocosQuery> supportedClass) {
        // fetch all simulations
        List<String> simulationBusinessIds = StringUtils.isEmpty(simulationBusinessId) ? new ArrayList<>(this.simulationBusinessIds) : Arrays.asList(simulationBusinessId);
        // fetch all supported classes
        List<Class<? extends CocosQuery>> supportedClasses;
        if (supportedClass == null) {
            // No class means the configuration covers all five query types.
            supportedClasses = Arrays.asList(CocosUserFileQuery.class, CocosUserCreateTableQuery.class, CocosUserQuery.class, CocosAnonymousQuery.class,
                CocosUserStreamingQuery.class);
        } else {
            supportedClasses = Arrays.asList(supportedClass);
        }
        // Builds the cross product of simulations and classes; for example, two simulations and no
        // class give ten keys.
        return simulationBusinessIds.stream().map(s -> {
            List<CocosQueryExecutorKey> keys = new ArrayList<>();
            for (Class<? extends CocosQuery> clz : supportedClasses) {
                keys.add(new CocosQueryExecutorKey(s, clz));
            }
            return keys;
        }).flatMap(keys -> keys.stream()).collect(Collectors.toList());
    }

    private CocosQueryExecutorKey getKey(CocosQuery query) {
        // Unwraps a Hibernate proxy first, because a proxy's getClass() returns a generated
        // subclass that would never equal a configured class.
        CocosQuery cocosQuery = (CocosQuery) HibernateProxyUtil.initializeAndUnproxy(query);
        return new CocosQueryExecutorKey(cocosQuery.getSimulation().getBusinessId(), cocosQuery.getClass());
    }

    /**
     * Replaces the injected provider; it must be set before initialize, which reads it.
     */
    public void setConfigurationProvider(CocosExecutorConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    public void setSimulationService(CocosSimulationService simulationService) {
        this.simulationService = simulationService;
    }

}
