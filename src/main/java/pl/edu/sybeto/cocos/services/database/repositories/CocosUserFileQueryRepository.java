/*
 * Persists CocosUserFileQuery entities by Long id, offering inherited CRUD and paging plus
 * Specification-based filtering; it adds no custom queries.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;

@Repository
public interface CocosUserFileQueryRepository extends JpaRepository<CocosUserFileQuery, Long>,
        JpaSpecificationExecutor<CocosUserFileQuery> {
}
