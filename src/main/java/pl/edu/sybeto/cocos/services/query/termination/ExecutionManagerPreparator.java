/*
 * Looks up the timeout that applies to a query and hands it, together with the query id and the
 * future of its execution, to a new QueryExecutionManagerThread that watches the query until it
 * ends.
 */
package pl.edu.sybeto.cocos.services.query.termination;

import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosConfigurationService;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQueryBase;

@Component
public class ExecutionManagerPreparator {

    @Autowired
    private CocosConfigurationService configurationService;

    @Autowired
    private ApplicationContext context;

    @Value("${cocos.query.timeout.key}")
    private String timeoutKey;

    public void registerExecutionManager(CocosQuery query, Future<Void> future) {
        // The key is narrowed by the query's class name, its simulation and, for user queries, its
        // user, so the timeout can differ along each of these.
        ConfigurationDescriptor descriptor = new ConfigurationDescriptor(timeoutKey)
                .setPrimary(query.getClass().getSimpleName())
                .setSecondary(query.getSimulation().getBusinessId());
        if (query instanceof CocosUserQueryBase) {
            descriptor.setUser(((CocosUserQueryBase)query).getUser());
        }
        // The value is handed to the watcher as milliseconds; -1 there, or null when nothing is
        // configured, means wait without a timeout.
        Long sleep = configurationService.fetchConfiguration(descriptor, Long.class);
        // The bean is prototype-scoped, so each call builds a new watcher with these constructor
        // arguments.
        QueryExecutionManagerThread terminator = context.getBean(QueryExecutionManagerThread.class, query.getId(), sleep, future);
        // The watcher comes from the context, so this call goes through Spring's proxy, which is
        // where the @Async on run takes effect.
        terminator.run();
    }

}
