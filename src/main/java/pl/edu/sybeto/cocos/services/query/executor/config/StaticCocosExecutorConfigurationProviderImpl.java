/*
 * Builds a fixed executor setup: each call creates a new map with four full configurations, each
 * with a thread pool of one and priority one, plus one reference entry. Every entry maps to a
 * CocosQueryExecutorKey made from a string and a query class. The filtered lookup ignores its
 * simulation id and role and returns every entry, references included, and display names equal
 * business ids.
 */
package pl.edu.sybeto.cocos.services.query.executor.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQuery;

public class StaticCocosExecutorConfigurationProviderImpl implements CocosExecutorConfigurationProvider {

    @Override
    public Map<CocosExecutorConfigurationBase, CocosQueryExecutorKey> getConfigurations() {
        Map<CocosExecutorConfigurationBase, CocosQueryExecutorKey> configurations = new HashMap<>();
        // Both key parts are null for 'default'; the three 'small' entries differ only by query
        // class: null, CocosUserFileQuery and CocosUserQuery.
        configurations.put(getConfiguration("default"), new CocosQueryExecutorKey(null, null));
        configurations.put(getConfiguration("small_anon"), new CocosQueryExecutorKey("small", null));
        configurations.put(getConfiguration("small_file"), new CocosQueryExecutorKey("small", CocosUserFileQuery.class));
        configurations.put(getConfiguration("small_user"), new CocosQueryExecutorKey("small", CocosUserQuery.class));

        // CocosUserCreateTableQuery gets no configuration of its own; its entry is a reference
        // carrying the 'small_user' business id.
        configurations.put(getConfigurationReference("small_user"), new CocosQueryExecutorKey("small", CocosUserCreateTableQuery.class));

        return configurations;

    }

    @Override
    public List<CocosExecutorConfigurationBase> getConfigurations(String simulationBusinessId, CocosRole userRole) {
        // Both arguments are unused; callers get a new list of all keys of a freshly built map.
        return new ArrayList<>(getConfigurations().keySet());
    }

    @Override
    public String fetchName(String businessId) {
        return businessId;
    }

    private CocosExecutorConfigurationReference getConfigurationReference(String businessId) {
        CocosExecutorConfigurationReference configuration = new CocosExecutorConfigurationReference();
        configuration.setBusinessId(businessId);
        return configuration;
    }

    private CocosExecutorConfiguration getConfiguration(String businessId) {
        CocosExecutorConfiguration configuration = new CocosExecutorConfiguration();
        configuration.setBusinessId(businessId);
        configuration.setThreadPoolSize(1);
        configuration.setPriority(1);
        return configuration;
    }

}
