/*
 * Spring Data JPA repository for CocosUserCreateTableQuery entities, with Specification filtering
 * and a status-aware count per user and simulation.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery;

@Repository
public interface CocosUserTableQueryRepository extends JpaRepository<CocosUserCreateTableQuery, Long>,
        JpaSpecificationExecutor<CocosUserCreateTableQuery>
{
    /**
     * Counts this user's create-table queries in this simulation whose status is in the list, 0
     * when none; e.g. of three rows for that user and simulation, two in listed statuses, the
     * result is 2.
     */
    long countBySimulationAndUserAndStatusIn(
            CocosSimulation simulation,
            CocosUser user,
            List<CocosQueryStatus> statuses
    );
}
