/*
 * Keeps one query executor per executor business id and drives them from application events.
 * Executors are created at startup from every configuration that is not a reference, and again
 * when a configuration is saved. Any status change of a query other than STARTING prompts that
 * query's executor to pull its next queued query if it has capacity. Both event handlers run
 * asynchronously and lock on the executor object, so the availability check and the submission
 * happen together. On shutdown, running queries are aborted before the pools are stopped.
 */
package pl.edu.sybeto.cocos.services.query.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosQueryService;
import pl.edu.sybeto.cocos.services.api.model.configuration.events.CocosConfigurationSaveEvent;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryAbortInitiator;
import pl.edu.sybeto.cocos.services.api.model.query.events.CocosSimulationQueryStatusChangeEvent;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfiguration;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfigurationBase;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfigurationProvider;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfigurationReference;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorQueryMapping;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

/**
 * Listener of main events to pick up next tasks and manage {@link CocosQueryExecutor}s.
 */
@Component
public class CocosExecutorManagmentListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(CocosExecutorManagmentListener.class);

    @Autowired
    private CocosExecutorConfigurationProvider configurationProvider;

    @Autowired
    private CocosQueryService queryService;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private CocosExecutorQueryMapping mapping;

    /**
     * Concurrent because asynchronous handlers read it while configuration saves replace entries.
     */
    private Map<String, CocosQueryExecutor> executors = new ConcurrentHashMap<>();

    /**
     * Expects an executor to be registered for the id. While the stored executor is obsolete, it
     * reads the map again and relies on a configuration save to put a fresh executor in its place.
     */
    private CocosQueryExecutor getExecutor(String executorId) {
        CocosQueryExecutor executor = executors.get(executorId);
        boolean obsolete = false;
        synchronized (executor) {
            obsolete = executor.isObsolete();
        }
        return obsolete ? getExecutor(executorId) : executor;
    }

    @EventListener
    @Authenticated
    @Async
    public void onQueryChangeEvent(CocosSimulationQueryStatusChangeEvent event) throws BeansException, InterruptedException, ExecutionException {
        // STARTING is skipped because the executor publishes the starting event itself during
        // submission, and reacting to it would start another query at that point.
        switch (event.getSource().getStatus()) {
        case STARTING:
            return;
        default:
            CocosQueryExecutor executor = getExecutor(event.getSource().getExecutorId());
            synchronized (executor) {
                // The check and the submission share one lock, so two events cannot both see a
                // free thread and overfill the pool.
                if (executor.isAvailable()) {
                    executor.executeNextQuery();
                }
            }

            break;
        }
    }

    @Authenticated
    @EventListener(condition = "#this.event.source.configuration instanceof T(pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfiguration)")
    @Async
    public void onConfigurationChangeEvent(CocosConfigurationSaveEvent event) {
        CocosExecutorConfiguration config = (CocosExecutorConfiguration) event.getSource().getConfiguration();
        // Executors are keyed by the configuration's business id, so a save with a new id always
        // creates a second executor.
        CocosQueryExecutor executor = executors.get(config.getBusinessId());
        if (executor != null) {
            synchronized (executor) {
                executor.changeConfiguration(config);
                // A change that needed a restart leaves the old executor shut down, so a new one
                // is built from the saved configuration and replaces it in the map.
                if (executor.isObsolete()) {
                    registerExecutor(config);
                }
            }
        } else {
            // Only a newly added executor causes the query mapping to be initialized again.
            registerExecutor(config);
            mapping.initialize();
        }
    }

    @PostConstruct
    public void initialize() {
        // Reference configurations are skipped here, so only full configurations get their own
        // executor.
        for (CocosExecutorConfigurationBase config : configurationProvider.getConfigurations().keySet()) {
            if (config instanceof CocosExecutorConfigurationReference) {
                continue;
            }
            registerExecutor(config);
        }
    }

    private void registerExecutor(CocosExecutorConfigurationBase config) {
        // Fetches a new executor from the context, passing the configuration as the constructor
        // argument.
        CocosQueryExecutor executor = context.getBean(CocosQueryExecutor.class, config);
        executors.put(executor.getConfiguration().getBusinessId(), executor);
    }

    @PreDestroy
    public void cleanup() {
        // Aborts are made with the SYSTEM initiator. A failure on one query is logged so the rest
        // are still aborted and all pools still stop.
        for (CocosQuery query : queryService.getRunningQueries()) {
            try {
                queryService.abortQuery(query.getId(), CocosQueryAbortInitiator.SYSTEM);
            } catch (RuntimeException e) {
                LOGGER.warn("Unexpected error received while aborting query", e);
            }
        }

        for (CocosQueryExecutor executor : executors.values()) {
            executor.stop();
        }
    }

}
