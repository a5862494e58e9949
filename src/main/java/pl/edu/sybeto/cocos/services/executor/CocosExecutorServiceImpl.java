/*
 * Keeps per-executor statistics and up/down status in the database in step with query events and
 * the stored executor configuration. Query status events bump the start, success and failure
 * counters and add execution times on the executor named by the query; configuration save events
 * create or revive one executor; on context refresh every stored executor is reconciled against
 * the configured set. All writes go through saveExecutor, which flushes at once, and both change
 * handlers run asynchronously, each doing its own read-modify-write on the executor row.
 */
package pl.edu.sybeto.cocos.services.executor;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosConfigurationService;
import pl.edu.sybeto.cocos.services.api.CocosExecutorService;
import pl.edu.sybeto.cocos.services.api.CocosQueryExecutionService;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;
import pl.edu.sybeto.cocos.services.api.model.configuration.events.CocosConfigurationSaveEvent;
import pl.edu.sybeto.cocos.services.api.model.executor.CocosExecutor;
import pl.edu.sybeto.cocos.services.api.model.executor.CocosExecutorStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.events.CocosSimulationQueryStatusChangeEvent;
import pl.edu.sybeto.cocos.services.api.utils.filter.ExecutorFilter;
import pl.edu.sybeto.cocos.services.database.repositories.CocosExecutorRepository;
import pl.edu.sybeto.cocos.services.database.specification.ExecutorFilterSpecification;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfiguration;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfigurationBase;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfigurationReference;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

@Service
@Transactional
public class CocosExecutorServiceImpl implements CocosExecutorService {

    @Autowired
    private CocosExecutorRepository repository;

    @Autowired
    private CocosConfigurationService configurationService;

    @Autowired
    private CocosQueryExecutionService executionService;

    /**
     * Configuration key under which executor configurations are stored; used here only at context
     * refresh to fetch them all.
     */
    @Value("${cocos.executor.key}")
    private String executorConfigurationKey;

    /**
     * Admin-only listing: the filter becomes a JPA specification that the repository applies
     * together with the requested page.
     */
    @Override
    @Secured("ROLE_ADMIN")
    public Page<CocosExecutor> fetchAll(ExecutorFilter filter, Pageable pageable) {
        Specification<CocosExecutor> specification = new ExecutorFilterSpecification(filter);
        return repository.findAll(specification, pageable);
    }

    private CocosExecutor fetchExecutor(String businessId) {
        return repository.findByBusinessId(businessId);
    }

    /**
     * saveAndFlush writes the change to the database immediately rather than at transaction end.
     */
    private void saveExecutor(CocosExecutor executor) {
        repository.saveAndFlush(executor);
    }

    /**
     * Runs on a separate thread from the publisher, so exceptions thrown here do not reach the
     * code that changed the query status.
     */
    @EventListener
    @Authenticated
    @Async
    public void onQueryChangeEvent(CocosSimulationQueryStatusChangeEvent event) {
        // Only STARTING and the end states ABORTED and EXECUTED change statistics; the listed
        // intermediate and removal states return, and any status not listed falls through the
        // switch and also does nothing.
        switch (event.getSource().getStatus()) {
            case QUEUED:
            case ABORTING:
            case EXECUTING:
            case OBSOLETE:
            case DELETED:
            case CANCELLED:
                return;
            case STARTING:
                handleStart(event.getSource());
            break;
            case ABORTED:
            case EXECUTED:
                handleFinish(event.getSource());
                return;
        }

    }

    /**
     * Success or failure comes from the execution record, not the query status, so an ABORTED
     * query whose execution is SUCCESS counts as a success; other execution statuses change
     * nothing.
     */
    private void handleFinish(CocosQuery query) {
        CocosQueryExecution execution = executionService.getExecution(query);
        switch (execution.getStatus()) {
            case FAILURE:
                handleFail(query);
                break;
            case SUCCESS:
                handleSuccess(query);
                break;
        }

    }

    /**
     * Counts the query as started on the executor found by the query's executor id; the lookup
     * result is used without a null check, so that executor must already exist.
     */
    private void handleStart(CocosQuery source) {
        CocosExecutor executor = fetchExecutor(source.getExecutorId());
        executor.setQueriesCount(executor.getQueriesCount()+1);
        saveExecutor(executor);
    }
    /**
     * Adds the first execution's time to both the total and the success time: a success count of 4
     * and total time of 1200 with an execution time of 300 become 5 and 1500.
     */
    private void handleSuccess(CocosQuery source) {
        CocosExecutor executor = fetchExecutor(source.getExecutorId());
        executor.setSuccessfulQueriesCount(executor.getSuccessfulQueriesCount()+1);
        executor.setQueriesTime(executor.getQueriesTime()+source.getExecutions().first().getExecutionTime());
        executor.setSuccessfulQueriesTime(executor.getSuccessfulQueriesTime()+source.getExecutions().first().getExecutionTime());
        saveExecutor(executor);
    }
    /**
     * The failure count always grows, but time is added to the total and failure time only when
     * the first execution recorded one.
     */
    private void handleFail(CocosQuery source) {
        CocosExecutor executor = fetchExecutor(source.getExecutorId());
        executor.setFailureQueriesCount(executor.getFailureQueriesCount()+1);
        if(source.getExecutions().first().getExecutionTime()!=null) {
        executor.setQueriesTime(executor.getQueriesTime()+source.getExecutions().first().getExecutionTime());
        executor.setFailureQueriesTime(executor.getFailureQueriesTime()+source.getExecutions().first().getExecutionTime());
        }
        saveExecutor(executor);
    }

    /**
     * Fires only for saved configurations whose payload is a CocosExecutorConfiguration, as the
     * SpEL condition checks, and runs asynchronously.
     */
    @Authenticated
    @EventListener(condition = "#this.event.source.configuration instanceof T(pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfiguration)")
    @Async
    public void onConfigurationSaveEvent(CocosConfigurationSaveEvent event) {
        CocosExecutorConfiguration config = (CocosExecutorConfiguration) event.getSource().getConfiguration();
        CocosExecutor executor = fetchExecutor(config.getBusinessId());
        // An unknown business id gets a new executor record; a known one is set UP only if it was
        // DOWN, any other status is left as it is.
        if (executor == null) {
            executor = new CocosExecutor();
            executor.setBusinessId(config.getBusinessId());
            saveExecutor(executor);
        } else {
            if(CocosExecutorStatus.DOWN.equals(executor.getStatus())) {
                executor.setStatus(CocosExecutorStatus.UP);
                saveExecutor(executor);
            }
        }

    }

    /**
     * Runs synchronously on every context refresh so that configured executors end up UP,
     * unconfigured ones DOWN, and configured ones without a record get created. Example:
     * configured A and B, stored A (DOWN) and C (UP) gives A set UP, C set DOWN and a new record
     * for B.
     */
    @Authenticated
    @EventListener
    public void onContextRefreshedEvent(ContextRefreshedEvent event){
        ConfigurationDescriptor descriptor = new ConfigurationDescriptor(executorConfigurationKey);
        List<CocosConfiguration<CocosExecutorConfigurationBase>> configurations = configurationService.fetchAllConfigurations(descriptor, CocosExecutorConfigurationBase.class);
        // Entries that are CocosExecutorConfigurationReference are left out, so their business ids
        // do not count as configured.
        List<String> businessIdsInConfiguration = configurations.stream()
                .filter(conf -> !(conf.getConfiguration() instanceof CocosExecutorConfigurationReference))
                .map((conf) ->  conf.getConfiguration().getBusinessId())
                .collect(Collectors.toList());

        for (CocosExecutor executor: repository.findAll()) {
            if(businessIdsInConfiguration.contains(executor.getBusinessId())) {
                if(CocosExecutorStatus.DOWN.equals(executor.getStatus())) {
                    executor.setStatus(CocosExecutorStatus.UP);
                    saveExecutor(executor);
                }

            }
            if(!businessIdsInConfiguration.contains(executor.getBusinessId())) {
                if(CocosExecutorStatus.UP.equals(executor.getStatus())) {
                    executor.setStatus(CocosExecutorStatus.DOWN);
                    saveExecutor(executor);
                }

            }
            // Removing each stored id as it is seen leaves only configured ids that have no stored
            // executor, which the next loop creates.
            businessIdsInConfiguration.remove(executor.getBusinessId());
        }
        for(String businessId: businessIdsInConfiguration) {
            CocosExecutor executor = new CocosExecutor();
            executor.setBusinessId(businessId);
            saveExecutor(executor);
        }
    }

}
