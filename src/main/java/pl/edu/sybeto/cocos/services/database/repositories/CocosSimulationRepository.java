/*
 * Spring Data JPA repository for CocosSimulation, with a business-id lookup.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;

@Repository
public interface CocosSimulationRepository extends JpaRepository<CocosSimulation, Long>
{
    /**
     * Matches the businessId column, not the Long key; null if absent.
     */
    CocosSimulation findByBusinessId(String simulationId);
}
