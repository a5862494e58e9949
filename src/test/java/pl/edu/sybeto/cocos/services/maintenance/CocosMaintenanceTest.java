/*
 * Maintenance through the running context: the tasks configured in the database are on the
 * maintenance scheduler from the start; the anonymous query cleaner and the query results cleaner
 * remove the results (and anonymous queries) of EXECUTED queries older than their threshold; a
 * task configured for one simulation runs there with its own threshold.
 */
package pl.edu.sybeto.cocos.services.maintenance;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.support.PeriodicTrigger;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.model.query.CocosAnonymousQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecutionStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryResultRow;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQuery;
import pl.edu.sybeto.cocos.services.configuration.CocosConfigurationServiceImpl;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryExecutionRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryResultRowRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosSimulationRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosUserRepository;

/**
 * Reads the task map from the manager's private field and runs the tasks directly instead of
 * waiting for the scheduler; queries are made with add dates a set number of days back, so they
 * fall on either side of each threshold.
 */
public class CocosMaintenanceTest extends CocosServicesTestBase {

    /**
     * A day in milliseconds: 24 × 60 × 60 × 1000 = 86400000, a long, so day arithmetic stays in
     * long.
     */
    private static final long DAY = 86400000L;

    @Autowired
    private ApplicationContext context;
    @Autowired
    private CocosMaintenanceTasksManager manager;
    @Autowired
    private CocosConfigurationServiceImpl configurationService;
    @Autowired
    private CocosQueryRepository queryRepository;
    @Autowired
    private CocosQueryExecutionRepository executionRepository;
    @Autowired
    private CocosQueryResultRowRepository rowRepository;
    @Autowired
    private CocosSimulationRepository simulationRepository;
    @Autowired
    private CocosUserRepository userRepository;

    @Test
    public void configuredTasksAreScheduledAndCleanOldResults() {
        // Keyed by task business id and read from the context's manager, so it holds the tasks as
        // they were set up at start.
        Map<String, CocosMaintenanceTaskPerformer> tasks = tasks(manager);
        // PeriodicTrigger equality compares period, initial delay and time unit: one hour (3600000
        // ms) after one minute (60000 ms) for the anonymous cleaner.
        assertEquals(trigger(3600000, 60000), tasks.get("anonymousQueryCleaner").getTrigger());
        // The results cleaner runs daily, after a two-minute delay.
        assertEquals(trigger(DAY, 120000), tasks.get("queryResultsCleaner").getTrigger());
        // Two days old against zero days old places the anonymous cleaner's threshold between the
        // two.
        CocosQuery oldAnonymous = query(anonymous(), CocosQueryStatus.EXECUTED, 2), newAnonymous = query(anonymous(), CocosQueryStatus.EXECUTED, 0);
        // Old but QUEUED: the helper gives it no execution, and the cleaners must leave it alone.
        CocosQuery queued = query(anonymous(), CocosQueryStatus.QUEUED, 2);
        // 31 days old against 29 days old places the results cleaner's threshold between the two.
        CocosQuery oldUser = query(userQuery(), CocosQueryStatus.EXECUTED, 31), newUser = query(userQuery(), CocosQueryStatus.EXECUTED, 29);

        tasks.get("anonymousQueryCleaner").run();
        tasks.get("queryResultsCleaner").run();

        // An old anonymous query becomes DELETED, its execution DELETED and its result rows are
        // removed.
        assertResult(oldAnonymous, CocosQueryStatus.DELETED, true);
        assertResult(newAnonymous, CocosQueryStatus.EXECUTED, false);
        assertEquals(CocosQueryStatus.QUEUED, queryRepository.findOne(queued.getId()).getStatus());
        // no executor will take it: left QUEUED, it would stay in the simulation's queue for later tests
        queryRepository.delete(queued.getId());
        // An old user query is kept as OBSOLETE, while its results are removed just as for the
        // anonymous one.
        assertResult(oldUser, CocosQueryStatus.OBSOLETE, true);
        assertResult(newUser, CocosQueryStatus.EXECUTED, false);
    }

    @Test
    public void taskConfiguredForASimulationRunsThereWithItsThreshold() {
        // Logs in as an admin before the configuration is saved through the service.
        login("st-admin@st-admin.edu", CocosRole.ROLE_ADMIN);
        CocosMaintenanceTasksConfiguration task = new CocosMaintenanceTasksConfiguration();
        // This business id becomes the task's key in the prepared map.
        task.setTaskBussinesId("st-millimil");
        task.setExecutorClazz(CocosQueryResultsCleaner.class.getName());
        task.setTriggerPeriod(DAY);
        // A 5-day threshold, so queries 6 and 4 days old fall on either side of it.
        task.setParams(Collections.singletonMap("tresholdInDays", 5));
        // a second configuration of the seeded task (whose own one is for any simulation)
        CocosConfiguration<CocosMaintenanceTasksConfiguration> conf = new CocosConfiguration<>();
        conf.setName("maintenence");
        // Primary is the task's name and secondary the simulation the configuration is for.
        conf.setPrimary("queryResultsCleaner");
        conf.setSecondary("millimil");
        conf.setConfiguration(task);
        // The id is kept so the configuration can be removed in finally, before later tests or
        // managers can read it.
        Long id = configurationService.save(conf).getId();
        try {
            // A new manager wired by the context's bean factory reads the new configuration, while
            // the context's own manager and its tasks stay as they are.
            CocosMaintenanceTasksManager fresh = new CocosMaintenanceTasksManager();
            context.getAutowireCapableBeanFactory().autowireBean(fresh);
            // Invokes the private preparation for this one task name, which fills the manager's
            // task map.
            ReflectionTestUtils.invokeMethod(fresh, "prepareTasks", "queryResultsCleaner");
            Map<String, CocosMaintenanceTaskPerformer> tasks = tasks(fresh);
            // The simulation-specific task covers only millimil.
            assertEquals(Arrays.asList("millimil"), simulations(tasks.get("st-millimil")));
            // the default configuration keeps the simulations that no other one names: none here
            assertEquals(Collections.emptyList(), simulations(tasks.get("queryResultsCleaner")));
            CocosQuery old = query(userQuery(), CocosQueryStatus.EXECUTED, 6), recent = query(userQuery(), CocosQueryStatus.EXECUTED, 4);

            // Only the simulation-specific task runs, so its 5-day threshold alone decides, not
            // the seeded 30-day one.
            tasks.get("st-millimil").run();

            assertResult(old, CocosQueryStatus.OBSOLETE, true);
            assertResult(recent, CocosQueryStatus.EXECUTED, false);
        } finally {
            configurationService.remove(id);
        }
    }

    /**
     * Built the same way as the expected triggers, so equals can compare them with those of the
     * tasks.
     */
    private static PeriodicTrigger trigger(long period, long initialDelay) {
        PeriodicTrigger trigger = new PeriodicTrigger(period);
        trigger.setInitialDelay(initialDelay);
        return trigger;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, CocosMaintenanceTaskPerformer> tasks(CocosMaintenanceTasksManager manager) {
        // The manager may be a proxy; unwrapping it reaches the object that holds the private
        // field.
        Object target = AopTestUtils.getUltimateTargetObject(manager);
        return (Map<String, CocosMaintenanceTaskPerformer>) ReflectionTestUtils.getField(target, "tasks");
    }

    private static ArrayList<String> simulations(CocosMaintenanceTaskPerformer performer) {
        CocosSimulationMaintenanceTaskPerformer target = AopTestUtils.getUltimateTargetObject(performer);
        // Copied into an ArrayList so that assertEquals compares it element by element with
        // Arrays.asList and emptyList.
        return new ArrayList<>(target.simulationBusinessIds);
    }

    private CocosAnonymousQuery anonymous() {
        CocosAnonymousQuery query = new CocosAnonymousQuery();
        query.setSessionId("st-session");
        return query;
    }

    private CocosUserQuery userQuery() {
        // The user is created on the first call only and looked up on later ones, including calls
        // from the other test.
        CocosUser user = userService.userExists("st-maint@st-maint.edu") ? userRepository.findOneByUsername("st-maint@st-maint.edu")
                : userService.createUser("st-maint@st-maint.edu", "secret", true, false, Arrays.asList(CocosRole.ROLE_USER));
        CocosUserQuery query = new CocosUserQuery();
        query.setUser(user);
        return query;
    }

    /** A query of millimil added days ago; one that has run gets an execution with a result row. */
    private CocosQuery query(CocosQuery query, CocosQueryStatus status, int daysAgo) {
        query.setSimulation(simulationRepository.findByBusinessId("millimil"));
        query.setStatus(status);
        // daysAgo times the long DAY is computed in long: 31 × 86400000 = 2678400000, which is
        // past the int range.
        query.setQueryAddDate(new Date(System.currentTimeMillis() - daysAgo * DAY));
        // Every query that is not QUEUED gets an executor, a SUCCESS execution and one result row
        // holding "42"; a QUEUED query is only saved.
        if (status != CocosQueryStatus.QUEUED) {
            query.setExecutorId("default");
            CocosQueryExecution execution = new CocosQueryExecution();
            // The query is saved first, so the execution refers to the stored query, and the
            // execution is saved before the row that refers to it.
            execution.setQuery(queryRepository.save(query));
            execution.setStatus(CocosQueryExecutionStatus.SUCCESS);
            CocosQueryResultRow row = new CocosQueryResultRow();
            row.setQueryResult(executionRepository.save(execution));
            row.setValues(Arrays.asList("42"));
            rowRepository.save(row);
            return query;
        }
        return queryRepository.save(query);
    }

    /**
     * A removed result means a DELETED execution with no rows; a kept one means SUCCESS with its
     * one row; the page is asked for only to get the total count.
     */
    private void assertResult(CocosQuery query, CocosQueryStatus status, boolean removed) {
        assertEquals(status, queryRepository.findOne(query.getId()).getStatus());
        CocosQueryExecution execution = executionRepository.findByQuery(query);
        assertEquals(removed ? CocosQueryExecutionStatus.DELETED : CocosQueryExecutionStatus.SUCCESS, execution.getStatus());
        assertEquals(removed ? 0 : 1, rowRepository.findByQueryResult(execution, new PageRequest(0, 10)).getTotalElements());
    }
}
