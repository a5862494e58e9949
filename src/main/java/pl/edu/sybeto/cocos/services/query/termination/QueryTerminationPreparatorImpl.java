/*
 * Schedules an automatic abort for a query when the configuration service defines a positive delay
 * for the query's class. It returns a future for that pending abort, or an already completed one.
 */
package pl.edu.sybeto.cocos.services.query.termination;

import java.util.concurrent.Future;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosConfigurationService;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;

@Component
public class QueryTerminationPreparatorImpl implements QueryTerminationPreparator {
    @Autowired
    private CocosConfigurationService configurationService;

    @Autowired
    private ApplicationContext context;

    @Override
    public Future<?> registerTerminator(CocosQuery query) {
        // The delay is looked up under 'queryTermination' with the query's simple class name. For
        // example, a CocosUserQuery with value 60000 is aborted after 60000 ms, while null, zero
        // or negative values schedule nothing.
        ConfigurationDescriptor descriptor = new ConfigurationDescriptor("queryTermination").setPrimary(query.getClass().getSimpleName());
        Long sleep = configurationService.fetchConfiguration(descriptor, Long.class);
        if (sleep != null && sleep > 0) {
            // A new terminator is requested each time with id and delay as constructor arguments,
            // and run is called on the bean so its asynchronous handling applies.
            QueryTerminatorThread terminator = context.getBean(QueryTerminatorThread.class, query.getId(), sleep);
            return terminator.run();
        }
        return ConcurrentUtils.constantFuture(null);

    }
}
