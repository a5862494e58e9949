/*
 * Persists CocosAnonymousQuery entities by Long id, adding Specification filtering and one paged
 * lookup scoped to a session and a simulation.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.query.CocosAnonymousQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;

@Repository
public interface CocosAnonymousQueryRepository extends JpaRepository<CocosAnonymousQuery, Long>,
        JpaSpecificationExecutor<CocosAnonymousQuery>
{
    /**
     * Derived query matching rows whose sessionId and simulation equal the arguments and whose
     * status is any of the listed values; pageable sets page, size and sort, and the returned Page
     * also carries the total match count.
     */
    Page<CocosAnonymousQuery> findBySessionIdAndSimulationAndStatusIn(
            String sessionId,
            CocosSimulation simulation,
            List<CocosQueryStatus> statuses,
            Pageable pageable
    );
}
