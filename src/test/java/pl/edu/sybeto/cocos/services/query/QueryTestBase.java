/*
 * Base of the query tests: the services they call, the seed simulation's id, a wait for a
 * query's status, a query that keeps the stand-in busy for a few seconds, and configuration rows
 * saved as an administrator for the length of a test.
 */
package pl.edu.sybeto.cocos.services.query;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.CocosQueryExecutionService;
import pl.edu.sybeto.cocos.services.api.CocosQueryService;
import pl.edu.sybeto.cocos.services.api.CocosSimulationService;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.configuration.CocosConfigurationServiceImpl;

public abstract class QueryTestBase extends CocosServicesTestBase {

    /**
     * Runs a few seconds on the stand-in, long enough to act on the query while it is live; the
     * alias makes each text new, so no result is reused from an earlier run.
     */
    protected static String heavy() {
        return "SELECT count(*) AS n" + System.nanoTime() + " FROM galaxies a, halos b, halos c";
    }

    @Autowired
    protected CocosQueryService queryService;

    @Autowired
    protected CocosQueryExecutionService executionService;

    @Autowired
    private CocosSimulationService simulationService;

    @Autowired
    protected CocosConfigurationServiceImpl configurations;

    protected Long simulationId() {
        return simulationService.getSimulations().stream().filter(s -> "millimil".equals(s.getBusinessId()))
                .findFirst().get().getId();
    }

    /** Waits until the query has one of the statuses and returns it. */
    protected CocosQuery await(Long id, CocosQueryStatus... statuses) throws InterruptedException {
        await("query " + id + " to be " + Arrays.toString(statuses),
                () -> Arrays.asList(statuses).contains(queryService.fetchQuery(id).getStatus()));
        return queryService.fetchQuery(id);
    }

    /** Waits until no query of the simulation is queued or running: the executor threads are free. */
    protected void awaitIdle() throws InterruptedException {
        await("no live query", () -> queryService.getCurrentQueue(simulationId()).isEmpty());
    }

    /** Saves a configuration value as an administrator and returns its id (for unconfigure). */
    protected Long configure(String name, String primary, CocosUser user, Object value) {
        CocosConfiguration<Object> conf = new CocosConfiguration<>();
        conf.setName(name);
        conf.setPrimary(primary);
        conf.setUser(user);
        conf.setConfiguration(value);
        return asAdmin(() -> configurations.save(conf).getId());
    }

    protected void unconfigure(Long id) {
        asAdmin(() -> {
            configurations.remove(id);
            return null;
        });
    }

    private <T> T asAdmin(java.util.function.Supplier<T> action) {
        Authentication caller = SecurityContextHolder.getContext().getAuthentication();
        login("q1-admin@uni.edu", CocosRole.ROLE_ADMIN);
        try {
            return action.get();
        } finally {
            SecurityContextHolder.getContext().setAuthentication(caller);
        }
    }
}
