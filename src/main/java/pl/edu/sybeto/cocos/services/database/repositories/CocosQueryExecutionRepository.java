/*
 * Spring Data JPA repository for CocosQueryExecution records, plus a lookup by their owning query.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;

@Repository
public interface CocosQueryExecutionRepository extends JpaRepository<CocosQueryExecution, Long>
{
    /**
     * Returns the execution linked to the given query, or null; several linked executions cause an
     * exception.
     */
    CocosQueryExecution findByQuery(CocosQuery query);
}
