/*
 * Executors are listed for admins with their statistics, counted from query status
 * events, and kept in step with the executor configuration at start and when it is saved.
 */
package pl.edu.sybeto.cocos.services.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.data.domain.PageRequest;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.CocosExecutorService;
import pl.edu.sybeto.cocos.services.api.CocosQueryService;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.model.executor.CocosExecutor;
import pl.edu.sybeto.cocos.services.api.model.executor.CocosExecutorStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.api.utils.filter.ExecutorFilter;
import pl.edu.sybeto.cocos.services.api.utils.filter.InclusivityAware;
import pl.edu.sybeto.cocos.services.api.utils.filter.Range;
import pl.edu.sybeto.cocos.services.configuration.CocosConfigurationServiceImpl;
import pl.edu.sybeto.cocos.services.database.repositories.CocosExecutorRepository;
import pl.edu.sybeto.cocos.services.query.executor.CocosQueryExecutor;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfiguration;
import pl.edu.sybeto.cocos.services.simulation.CocosSimulationServiceImpl;

/**
 * Checks the executor service against real queries and configuration saves. One test measures how
 * the default executor's counters grow after a query, and one resizes a standalone
 * CocosQueryExecutor. A third replays start-up reconciliation and saves configurations inside and
 * outside a rolled-back transaction. The helpers read executors through the admin listing, so they
 * are called with an admin logged in.
 */
public class CocosExecutorServiceTest extends CocosServicesTestBase {

    @Autowired
    private CocosExecutorService executorService;

    @Autowired
    private CocosQueryService queryService;

    @Autowired
    private CocosSimulationServiceImpl simulationService;

    @Autowired
    private CocosConfigurationServiceImpl configurationService;

    @Autowired
    private CocosExecutorRepository repository;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    private ApplicationContext context;

    /**
     * The configuration name under which executor configurations are saved in saveConfiguration.
     */
    @Value("${cocos.executor.key}")
    private String executorKey;

    private List<CocosExecutor> fetch(ExecutorFilter filter) {
        return executorService.fetchAll(filter, new PageRequest(0, 100)).getContent();
    }

    private CocosExecutor executor(String businessId) {
        // The business id filter can match other ids as well (see the u2- cleanup below), so the
        // exact id is picked out; returns null when none matches.
        return fetch(new ExecutorFilter().setBusinessId(businessId)).stream().filter(e -> e.getBusinessId().equals(businessId)).findFirst().orElse(null);
    }

    @Test
    public void countsFollowQueriesAndAdminsListThem() throws Exception {
        login("u2-exec-admin@uni.edu", CocosRole.ROLE_ADMIN);
        // The counters are compared with this snapshot rather than with zero, because other tests
        // in the same context may already have run queries on default.
        CocosExecutor before = executor("default");
        login("u2-exec-user@uni.edu", CocosRole.ROLE_USER);
        // The query runs as a plain user on millimil, whose queries the counters below show to be
        // handled by the default executor.
        Long queryId = queryService.createQuery(simulationService.getByBusinessId("millimil").getId(), "SELECT haloid FROM halos", null, false).getId();
        await("query executed", () -> queryService.fetchQuery(queryId).getStatus() == CocosQueryStatus.EXECUTED);
        login("u2-exec-admin@uni.edu");
        // The counters follow status events, which may be handled after the query already reads
        // EXECUTED, so they are polled as well.
        await("executor counts", () -> {
            CocosExecutor e = executor("default");
            return e.getQueriesCount() > before.getQueriesCount() && e.getSuccessfulQueriesCount() > before.getSuccessfulQueriesCount();
        });
        CocosExecutor after = executor("default");
        // The mean must equal total successful time over successful count; for example, 900 over 3
        // queries gives 300.
        assertEquals(after.getSuccessfulQueriesTime() / after.getSuccessfulQueriesCount(), after.getSuccessfulQueriesMeanTime());
        // Requires status UP and a successful count strictly above 0; after the query above,
        // default meets both.
        ExecutorFilter filter = new ExecutorFilter().setStatus(Collections.singleton(CocosExecutorStatus.UP))
                .setSuccessfulQueriesCount(new Range<Long>().setGreaterThan(new InclusivityAware<Long>().setValue(0L)));
        assertTrue(fetch(filter).stream().anyMatch(e -> e.getBusinessId().equals("default")));
    }

    private static CocosExecutorConfiguration executorConfiguration(String businessId, int threadPoolSize) {
        CocosExecutorConfiguration executor = new CocosExecutorConfiguration();
        executor.setBusinessId(businessId);
        executor.setName(businessId);
        executor.setThreadPoolSize(threadPoolSize);
        executor.setPriority(5);
        return executor;
    }

    @Test
    public void threadPoolGrowsAndShrinksWithTheConfiguration() {
        // The configuration goes in as a constructor argument for the executor bean. The executor
        // is stopped in the finally block so that its pool does not outlive the test.
        CocosQueryExecutor executor = context.getBean(CocosQueryExecutor.class, executorConfiguration("u2-resized", 1));
        try {
            // Growing the pool to 3 and shrinking it back to 1 covers both resize directions, and
            // the executor must not be obsolete after them.
            executor.changeConfiguration(executorConfiguration("u2-resized", 3));
            executor.changeConfiguration(executorConfiguration("u2-resized", 1));
            assertFalse(executor.isObsolete());
        } finally {
            executor.stop();
        }
    }

    private Long saveConfiguration(String businessId) {
        CocosExecutorConfiguration executor = executorConfiguration(businessId, 1);
        CocosConfiguration<CocosExecutorConfiguration> configuration = new CocosConfiguration<>();
        configuration.setName(executorKey);
        // Bound to a simulation that does not exist, so no query is ever mapped to it.
        configuration.setPrimary("u2-no-simulation");
        configuration.setConfiguration(executor);
        return configurationService.save(configuration).getId();
    }

    @Test
    public void reconciledWithConfigurationAtStartAndOnSave() throws Exception {
        login("u2-exec-admin@uni.edu", CocosRole.ROLE_ADMIN);
        CocosExecutor stale = new CocosExecutor();
        stale.setBusinessId("u2-stale");
        // Flushed so that the row exists when the replayed refresh handler reads the executors; no
        // configuration names u2-stale yet.
        repository.saveAndFlush(stale);
        List<Long> saved = new ArrayList<>();
        try {
            ((CocosExecutorServiceImpl) executorService).onContextRefreshedEvent(new ContextRefreshedEvent(context));
            // Replaying the refresh event runs the start-up reconciliation again: the row without
            // a configuration goes DOWN, while the configured default stays UP.
            assertEquals(CocosExecutorStatus.DOWN, executor("u2-stale").getStatus());
            assertEquals(CocosExecutorStatus.UP, executor("default").getStatus());

            // Saving a configuration creates or revives its executor, after the commit only.
            new TransactionTemplate(transactionManager).execute(s -> {
                // The whole transaction is rolled back, so no executor for u2-rolled-back may
                // appear; the null check after the await relies on this.
                s.setRollbackOnly();
                return saveConfiguration("u2-rolled-back");
            });
            saved.add(saveConfiguration("u2-new"));
            // A configuration naming the DOWN u2-stale executor must bring it back UP.
            saved.add(saveConfiguration("u2-stale"));
            // Executors are created only after the commit, so the test polls. Once the committed
            // ones show up, the rolled-back one has had the same chance to appear.
            await("executors from configuration",
                    () -> executor("u2-new") != null && executor("u2-stale").getStatus() == CocosExecutorStatus.UP);
            assertNull(executor("u2-rolled-back"));
        } finally {
            // The configurations are removed first, and the refresh is then replayed so that
            // reconciliation sees them gone before the executor rows are deleted.
            saved.forEach(configurationService::remove);
            ((CocosExecutorServiceImpl) executorService).onContextRefreshedEvent(new ContextRefreshedEvent(context));
            // The u2- filter matches the executors this test created, such as u2-stale and u2-new,
            // so all of them are deleted together.
            repository.delete(fetch(new ExecutorFilter().setBusinessId("u2-")));
        }
    }
}
