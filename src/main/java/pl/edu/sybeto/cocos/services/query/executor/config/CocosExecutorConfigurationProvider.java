/*
 * Supplies executor configurations, either all of them with their simulation and query-class keys
 * or those a role may use in one simulation, and resolves executor names.
 */
package pl.edu.sybeto.cocos.services.query.executor.config;

import java.util.List;
import java.util.Map;

import pl.edu.sybeto.cocos.services.api.model.CocosRole;

public interface CocosExecutorConfigurationProvider {

    Map<CocosExecutorConfigurationBase, CocosQueryExecutorKey> getConfigurations();

    List<CocosExecutorConfigurationBase> getConfigurations(String simulationBusinessId, CocosRole userRole);

    String fetchName(String businessId);
}
