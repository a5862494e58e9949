/*
 * Enforces a per-simulation limit on concurrently active queries by running before createQuery in
 * every matching query service. Active queries are those in EXECUTING_STATUSES, counted for the
 * current user in the simulation, or for the whole simulation when no user can be resolved. The
 * limit comes from the configuration service, keyed by a property-supplied key plus the
 * simulation's business id, and a count that has reached it aborts creation with
 * CocosConcurrencyLimitException.
 */
package pl.edu.sybeto.cocos.services.query;

import java.util.Arrays;
import java.util.List;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.jpa.domain.Specifications;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosConfigurationService;
import pl.edu.sybeto.cocos.services.api.CocosUserService;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosConcurrencyLimitException;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosSimulationRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosUserQueryRepository;
import pl.edu.sybeto.cocos.services.database.specification.QuerySpecifications;

@Aspect
@Component
public class ConcurrencyAspect {

    /**
     * Only these statuses occupy a slot; DELETED, ABORTED and CANCELLED queries never count toward
     * the limit.
     */
    private static final List<CocosQueryStatus> EXECUTING_STATUSES = Arrays.asList(CocosQueryStatus.QUEUED,
            CocosQueryStatus.ABORTING, CocosQueryStatus.EXECUTING, CocosQueryStatus.STARTING);

    @Autowired
    private CocosConfigurationService configurationService;

    @Autowired
    private CocosSimulationRepository simulationRepository;

    @Autowired
    private CocosQueryRepository queryRepository;

    @Autowired
    private CocosUserQueryRepository userQueryRepository;
    
    @Autowired
    private CocosUserService userService;

    @Value("${cocos.query.maxConcurrencyQueries.key}")
    private String concurrencyQueriesLimitKey;

    /**
     * The pointcut matches any Cocos*QueryServiceImpl.createQuery whose first parameter is a Long
     * and binds it as simulationId.
     */
    @Before(value = "execution(* pl.edu.sybeto.cocos.services.query.Cocos*QueryServiceImpl.createQuery(Long, ..)) && args(simulationId, ..)", argNames = "simulationId")
    public void callFromCreateQuery(Long simulationId) {
        CocosSimulation simulation = simulationRepository.findOne(simulationId);
        int limit = fetchMaxConcurencyQueries(simulation);
        long count = 0;
        //anonymous user?
        try{
            // An authentication or access exception from the user lookup switches to counting all
            // users' active queries in the simulation.
            CocosUser cocosUser = userService.getCurrentUser();
            count = userQueryRepository.count(Specifications.where(QuerySpecifications.user(cocosUser))
                    .and(QuerySpecifications.simulation(simulation)).and(QuerySpecifications.statuses(EXECUTING_STATUSES)));
        }catch(AuthenticationException | AccessDeniedException e){
            count = queryRepository.count(Specifications.where(QuerySpecifications.simulation(simulation))
                    .and(QuerySpecifications.statuses(EXECUTING_STATUSES)));
        }
        // The check uses >=, so with a limit of 3 and 3 active queries the fourth is rejected, and
        // a limit of 0 rejects every creation.
        if (count >= limit) {
            throw new CocosConcurrencyLimitException(limit);
        }
    }

    private int fetchMaxConcurencyQueries(CocosSimulation simulation) {
        // The simulation's business id is the primary part of the descriptor, so each simulation
        // can have its own limit under the same key.
        ConfigurationDescriptor descriptor = new ConfigurationDescriptor(concurrencyQueriesLimitKey)
                .setPrimary(simulation.getBusinessId());
        return configurationService.fetchConfiguration(descriptor, Integer.class);
    }

}
