/*
 * Spring Data repository for CocosUser entities with Long ids, adding the group query to the
 * standard JPA and Specification methods.
 */
package pl.edu.sybeto.cocos.services.statistics.repositories;

import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.statistics.definition.generator.ReportSpecificationExecutor;

@Repository
public interface UsersQuotesUsageReportSimpleJpaRepository extends ReportSpecificationExecutor<CocosUser, Long> {

}
