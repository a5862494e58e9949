/*
 * Persists CocosReportRequest entities by Long id, offering inherited CRUD and paging plus
 * Specification-based filtering, and no custom queries.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;

@Repository
public interface CocosReportRequestRepository extends JpaRepository<CocosReportRequest, Long>,
        JpaSpecificationExecutor<CocosReportRequest>
{

}
