/*
 * Spring Data JPA repository for CocosReportResult entities, with Specification filtering and a
 * lookup from a report request to its result.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;
import pl.edu.sybeto.cocos.services.api.model.statistics.result.CocosReportResult;

@Repository
public interface CocosReportResultRepository extends JpaRepository<CocosReportResult, Long>,
        JpaSpecificationExecutor<CocosReportResult>
{
    /**
     * Returns the result whose reportRequest is the given request, or null before one exists; two
     * matches throw an exception.
     */
    CocosReportResult findByReportRequest(CocosReportRequest reportRequest);
}
