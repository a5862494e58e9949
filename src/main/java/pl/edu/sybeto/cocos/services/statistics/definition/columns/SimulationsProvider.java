/*
 * Lists the simulations' business ids as choices for the simulation.businessId column, and passes
 * the chosen ids on as given.
 */
package pl.edu.sybeto.cocos.services.statistics.definition.columns;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

import pl.edu.sybeto.cocos.services.api.CocosSimulationService;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ColumnValuesDataProvider;

public class SimulationsProvider implements ColumnValuesDataProvider<String, String> {

    @Autowired
    private CocosSimulationService simulationService;

    /**
     * Reads through the service's cached list; Collectors.toMap throws IllegalStateException if
     * two simulations share a business id.
     */
    public Map<String, String> fetchData() {
        return simulationService.getSimulations().stream()
            .collect(Collectors.toMap(CocosSimulation::getBusinessId, CocosSimulation::getBusinessId));
    }

    @Override
    public Collection<Object> transform(Collection<String> filters) {
        // No lookup is done: the strings are only deduplicated into a HashSet, so unknown ids pass
        // through unchanged.
        return new HashSet<>(filters);
    }

    public String printableValue(Object obj) {
        return (String) obj;
    }

    @Override
    public String getPath() {
        return "simulation.businessId";
    }
}
