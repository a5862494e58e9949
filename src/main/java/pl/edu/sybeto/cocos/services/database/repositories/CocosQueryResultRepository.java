/*
 * Spring Data JPA repository that looks up and deletes stored query results by the query they
 * belong to.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryResult;

@Repository
public interface CocosQueryResultRepository extends JpaRepository<CocosQueryResult, Long> {

    /**
     * Spring Data derives the lookup from the method name; it returns null when no result exists
     * and fails if several match.
     */
    CocosQueryResult findByQuery(CocosQuery cocosQuery);

    /**
     * Derived delete that returns how many results were removed, zero when none matched.
     */
    Long removeByQuery(CocosQuery cocosQuery);
}
