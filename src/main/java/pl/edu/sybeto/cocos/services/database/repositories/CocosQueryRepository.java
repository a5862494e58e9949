/*
 * Stores CocosQuery entities by Long id and serves Specification filtering, a locking fetch by id,
 * and status-filtered lookups by simulation, executor or status alone, most of them ordered by
 * ascending id.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import java.util.List;
import java.util.Optional;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;

@Repository
public interface CocosQueryRepository extends JpaRepository<CocosQuery, Long>,
        JpaSpecificationExecutor<CocosQuery>
{
    /**
     * Selects by id under a pessimistic write lock kept until the transaction ends, so two workers
     * cannot update the same query at once.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    CocosQuery getForUpdateById(Long id);

    /**
     * Queries of this simulation whose status is among the varargs, oldest id first.
     */
    List<CocosQuery> findBySimulationAndStatusInOrderByIdAsc(
            CocosSimulation simulation,
            CocosQueryStatus... statuses
    );

    /**
     * Same filter keyed on the executorId column instead of a simulation, also oldest id first.
     */
    List<CocosQuery> findByExecutorIdAndStatusInOrderByIdAsc(String executorId, CocosQueryStatus... statuses);

    /**
     * Unordered; matches queries in any listed status across all simulations and executors.
     */
    List<CocosQuery> findByStatusIn(CocosQueryStatus... statuses);

    /**
     * Lowest-id query of this executor in one status, or an empty Optional; e.g. if ids 7 and 3
     * match, 3 is returned.
     */
    Optional<CocosQuery> findTopByExecutorIdAndStatusOrderByIdAsc(String executorId, CocosQueryStatus status);
}
