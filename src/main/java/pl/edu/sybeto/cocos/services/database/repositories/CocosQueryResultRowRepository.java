/*
 * Spring Data JPA repository for CocosQueryResultRow entities, with paged reads and bulk removal
 * per query execution.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryResultRow;

@Repository
public interface CocosQueryResultRowRepository extends JpaRepository<CocosQueryResultRow, Long> {
    /**
     * Pages through the rows of one execution; Pageable sets offset, size and sort.
     */
    Page<CocosQueryResultRow> findByQueryResult(
            CocosQueryExecution queryResult,
            Pageable pageable
    );

    /**
     * Derived delete: removes the rows tied to the execution and returns how many were removed, so
     * it must run inside a transaction.
     */
    Long removeByQueryResult(CocosQueryExecution queryResult);
}
