/*
 * Produces the USERS report from audit entries. generate builds a UsersAuditGroupingSpecification
 * from the request and the inherited definition and runs it through the audit repository's group
 * method as one grouped query. It hands the tuples to the inherited processResults. Apart from the
 * injected repository it holds no state, so calls do not depend on each other.
 */
package pl.edu.sybeto.cocos.services.statistics.definition.generator;

import java.util.List;

import javax.persistence.Tuple;

import org.springframework.beans.factory.annotation.Autowired;

import pl.edu.sybeto.cocos.services.api.model.audit.CocosUserAuditEntryBase;
import pl.edu.sybeto.cocos.services.api.model.statistics.ReportGenerator;
import pl.edu.sybeto.cocos.services.api.model.statistics.ReportType;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;
import pl.edu.sybeto.cocos.services.api.model.statistics.result.CocosReportResult;
import pl.edu.sybeto.cocos.services.statistics.repositories.UsersAuditReportSimpleJpaRepository;
import pl.edu.sybeto.cocos.services.statistics.specification.GroupingSpecification;
import pl.edu.sybeto.cocos.services.statistics.specification.UsersAuditGroupingSpecification;

public class UsersAuditReportGenerator extends ReportGenerator {

    @Autowired
    private UsersAuditReportSimpleJpaRepository reportRepository;

    @Override
    public ReportType getReportType() {
        return ReportType.USERS;
    }

    @Override
    public CocosReportResult generate(CocosReportRequest request) {
        // Each tuple carries the request's grouping columns first, followed by the login and http
        // counts.
        GroupingSpecification<CocosUserAuditEntryBase> spec = new UsersAuditGroupingSpecification(request, definition);
        List<Tuple> results = reportRepository.group(spec);
        return processResults(request, results);
    }

}
