/*
 * Spring Data repository for CocosUserAuditEntryBase entities with Long ids, adding the group
 * query to the usual JPA and Specification methods.
 */
package pl.edu.sybeto.cocos.services.statistics.repositories;

import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.audit.CocosUserAuditEntryBase;
import pl.edu.sybeto.cocos.services.statistics.definition.generator.ReportSpecificationExecutor;

@Repository
public interface UsersAuditReportSimpleJpaRepository extends ReportSpecificationExecutor<CocosUserAuditEntryBase, Long> {

}
