/*
 * Answers two queue questions: which executors the current user may see for a simulation, and
 * which queries are still pending or running on one executor. fetchExecutors picks one role from
 * the user's authorities and falls back to anonymous when no user is authenticated. It then gets
 * that role's executor configurations from the provider and turns each into an ExecutorData of
 * business id and display name. fetchQueue reads the unfinished queries of an executor from the
 * repository.
 */
package pl.edu.sybeto.cocos.services.queue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Service;

import pl.edu.sybeto.cocos.services.api.CocosQueueService;
import pl.edu.sybeto.cocos.services.api.CocosUserService;
import pl.edu.sybeto.cocos.services.api.model.CocosGrantedAuthority;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.ExecutorData;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryRepository;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfigurationBase;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfigurationProvider;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfigurationReference;

@Service
public class CocosQueueServiceImpl implements CocosQueueService {

    @Autowired
    private CocosExecutorConfigurationProvider configurationProvider;

    @Autowired
    private CocosQueryRepository queryRepository;

    @Autowired
    private CocosUserService userService;

    public List<ExecutorData> fetchExecutors(String simulationBusinessId) {
        // Set in both the try and the catch branch, so it is never null by the time it is
        // streamed.
        List<CocosExecutorConfigurationBase> executorConfig = null;
        try {
            CocosUser user = userService.getCurrentUser();
            // Sorting by role ordinal and taking the first picks the role declared earliest in
            // CocosRole among the user's authorities; with roles of ordinals 2 and 0, ordinal 0 is
            // used.
            Optional<CocosGrantedAuthority> auth = user.getAuthorities().stream()
                    .sorted((f,s) -> f.getRole().ordinal() - s.getRole().ordinal())
                    .findFirst();
            // A user with no authorities is treated as anonymous.
            CocosRole role = auth.isPresent() ? auth.get().getRole() : CocosRole.ROLE_ANONYMOUS;
            // The catch covers this call too, so an access error raised here also falls back to
            // the anonymous configurations.
            executorConfig = configurationProvider.getConfigurations(simulationBusinessId, role);
        } catch (AuthenticationException | AccessDeniedException e) {
        	// simply anonymous user
            executorConfig = configurationProvider.getConfigurations(simulationBusinessId, CocosRole.ROLE_ANONYMOUS);
        }
        // Sequential keeps the provider's order, which the deduplication below preserves.
        List<ExecutorData> executors = executorConfig.stream()
                .sequential()
                .map(conf -> new ExecutorData(conf.getBusinessId(), prepareExecutorname(conf)))
                .collect(Collectors.toList());
        // The LinkedHashSet drops entries that are equal by ExecutorData.equals and keeps each one
        // at the place it first appeared.
        return new ArrayList<>(new LinkedHashSet<>(executors));
    }

    private String prepareExecutorname(CocosExecutorConfigurationBase conf) {
        // For reference configurations the display name is looked up from the provider by business
        // id instead of being read from the configuration.
        if (conf instanceof CocosExecutorConfigurationReference) {
            return configurationProvider.fetchName(conf.getBusinessId());
        } else {
            return conf.getName();
        }
    }

    public List<CocosQuery> fetchQueue(String executorId) {
        // Queued, starting, executing and aborting queries count as still in the queue, listed by
        // ascending id.
        return queryRepository.findByExecutorIdAndStatusInOrderByIdAsc(executorId,
        		CocosQueryStatus.QUEUED,
        		CocosQueryStatus.ABORTING,
        		CocosQueryStatus.EXECUTING,
        		CocosQueryStatus.STARTING);
    }

}
