/*
 * Reads executor configurations from CocosConfigurationService under the group named by the
 * cocos.executor.key property. A stored entry's primary value is a simulation business id, and its
 * secondary value is the simple name of a query class, which initialize maps back to a Class.
 * getConfigurations turns the entries into CocosQueryExecutorKey objects for
 * CocosExecutorQueryMapping. Role lookups fetch one configuration per query class the role may
 * run, and fetchName resolves an executor's name, cached by business id.
 */
package pl.edu.sybeto.cocos.services.query.executor.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosConfigurationService;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosInternalServiceException;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;
import pl.edu.sybeto.cocos.services.api.model.query.CocosAnonymousQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserStreamingQuery;

@Component
public class DatabaseCocosExecutorConfigurationProviderImpl implements CocosExecutorConfigurationProvider {
    
    @Autowired
    private CocosConfigurationService configurationService;

    /**
     * Configuration group shared by every lookup in this class.
     */
    @Value("${cocos.executor.key}")
    private String executorConfigurationKey;

    /**
     * Maps simple class names to query classes; it is filled in initialize, so lookups made before
     * it yield null classes.
     */
    private Map<String, Class<? extends CocosQuery>> discriminatorMappings = new HashMap<>();
    
    @Override
    public Map<CocosExecutorConfigurationBase, CocosQueryExecutorKey> getConfigurations() {
        Map<CocosExecutorConfigurationBase, CocosQueryExecutorKey> result = new HashMap<>();
        
        ConfigurationDescriptor descriptor = new ConfigurationDescriptor(executorConfigurationKey);
        List<CocosConfiguration<CocosExecutorConfigurationBase>> parameters = configurationService.fetchAllConfigurations(descriptor, CocosExecutorConfigurationBase.class);
        for (CocosConfiguration<CocosExecutorConfigurationBase> parameter : parameters) {
            // A secondary value missing from discriminatorMappings, such as null or an unknown
            // name, gives a null class, which the mapping treats as covering all query classes.
            result.put(parameter.getConfiguration(), new CocosQueryExecutorKey(parameter.getPrimary(), discriminatorMappings.get(parameter.getSecondary())));
        }
        return result; 
    }

    @Override
    public List<CocosExecutorConfigurationBase> getConfigurations(String simulationBusinessId, CocosRole role) {
        List<CocosExecutorConfigurationBase> confs = new LinkedList<>();
        // Roles outside the listed cases yield no classes, so the result is empty and nothing is
        // fetched.
        List<Class<? extends CocosQuery>> acceptedClasses = classesForRole(role);
        for (Class<? extends CocosQuery> clazz : acceptedClasses) {
            ConfigurationDescriptor descriptor = new ConfigurationDescriptor(executorConfigurationKey).setPrimary(simulationBusinessId).setSecondary(clazz.getSimpleName());
            // Each fetched result is added as returned, giving one entry per accepted class in the
            // role's class order.
            confs.add(configurationService.fetchConfiguration(descriptor, CocosExecutorConfigurationBase.class));
        }
        return confs;
    }

    private List<Class<? extends CocosQuery>> classesForRole(CocosRole role) {
        // A null role throws NullPointerException from the switch.
        switch (role) {
            case ROLE_USER:
                return Arrays.asList(CocosUserQuery.class, CocosUserFileQuery.class, CocosUserCreateTableQuery.class);
            case ROLE_ANONYMOUS:
                return Arrays.asList(CocosAnonymousQuery.class);
            case ROLE_POWER_USER:
            case ROLE_ADMIN:
                // Power users and admins get the user classes plus streaming queries.
                return Arrays.asList(CocosUserQuery.class, CocosUserFileQuery.class, CocosUserCreateTableQuery.class, CocosUserStreamingQuery.class);
            default:
                return new ArrayList<>();
        }
    }
    
    @PostConstruct
    public void initialize() {
        // Keys are simple names, so stored secondary values must match them exactly, for example
        // CocosUserQuery.
        discriminatorMappings.put(CocosAnonymousQuery.class.getSimpleName(), CocosAnonymousQuery.class);
        discriminatorMappings.put(CocosUserQuery.class.getSimpleName(), CocosUserQuery.class);
        discriminatorMappings.put(CocosUserFileQuery.class.getSimpleName(), CocosUserFileQuery.class);
        discriminatorMappings.put(CocosUserCreateTableQuery.class.getSimpleName(), CocosUserCreateTableQuery.class);
        discriminatorMappings.put(CocosUserStreamingQuery.class.getSimpleName(), CocosUserStreamingQuery.class);
    }

    @Override
    @Cacheable("fetchExecutorName")
    public String fetchName(String businessId) {
        ConfigurationDescriptor descriptor = new ConfigurationDescriptor(executorConfigurationKey);
        List<CocosConfiguration<CocosExecutorConfigurationBase>> configurations = configurationService.fetchAllConfigurations(descriptor, CocosExecutorConfigurationBase.class);
        for (CocosConfiguration<CocosExecutorConfigurationBase> conf : configurations) {
           // Reference configurations are skipped even when their business id matches.
           if (conf.getConfiguration() instanceof CocosExecutorConfigurationReference) {
               continue;
           }
           // StringUtils.equals is null-safe, so a null businessId matches a configuration whose
           // business id is null; the first match in fetch order wins.
           if (StringUtils.equals(conf.getConfiguration().getBusinessId(), businessId)) {
               return conf.getConfiguration().getName();
           }
        }
        // Reached when no non-reference configuration has the requested business id.
        throw new CocosInternalServiceException("Executor not found");
    }
    
}
