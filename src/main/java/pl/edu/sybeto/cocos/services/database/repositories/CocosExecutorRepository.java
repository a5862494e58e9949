/*
 * Spring Data JPA repository for CocosExecutor entities with Long ids, adding a row-locking lookup
 * by business id.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.executor.CocosExecutor;

@Repository
public interface CocosExecutorRepository extends JpaRepository<CocosExecutor, Long>,
        JpaSpecificationExecutor<CocosExecutor>
{
    /**
     * PESSIMISTIC_WRITE makes this select take a write lock held until the enclosing transaction
     * ends, so concurrent callers updating the same executor wait in turn; returns null if none
     * matches.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    CocosExecutor findByBusinessId(String executorId);
}
