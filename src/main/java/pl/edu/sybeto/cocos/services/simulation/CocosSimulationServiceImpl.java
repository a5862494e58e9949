/*
 * Serves simulation reads from the repository through Spring's cache, which stores each method's
 * results under its own cache name so that repeated calls skip the repository.
 */
package pl.edu.sybeto.cocos.services.simulation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosSimulationService;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.database.repositories.CocosSimulationRepository;

@Service
@Transactional
public class CocosSimulationServiceImpl implements CocosSimulationService {

    @Autowired
    private CocosSimulationRepository repository;

    @Cacheable(value = "simulationsList")
    @Override
    public List<CocosSimulation> getSimulations() {
        return repository.findAll();
    }

    /**
     * Results are keyed by the businessId argument, so each distinct id reaches the repository
     * only until it is cached; nothing in this class evicts either cache.
     */
    @Cacheable(value = "simulationById")
    public CocosSimulation getByBusinessId(String businessId) {
        return repository.findByBusinessId(businessId);
    }

}
