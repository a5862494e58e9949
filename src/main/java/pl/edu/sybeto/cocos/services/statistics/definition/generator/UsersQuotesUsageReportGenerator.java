/*
 * Produces the QUOTES report over CocosUser entities. generate combines the request and the
 * inherited definition into a UsersQuotesUsageGroupingSpecification, runs it through the
 * repository's group method, and returns what the inherited processResults builds from the tuples.
 */
package pl.edu.sybeto.cocos.services.statistics.definition.generator;

import java.util.List;

import javax.persistence.Tuple;

import org.springframework.beans.factory.annotation.Autowired;

import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.statistics.ReportGenerator;
import pl.edu.sybeto.cocos.services.api.model.statistics.ReportType;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;
import pl.edu.sybeto.cocos.services.api.model.statistics.result.CocosReportResult;
import pl.edu.sybeto.cocos.services.statistics.repositories.UsersQuotesUsageReportSimpleJpaRepository;
import pl.edu.sybeto.cocos.services.statistics.specification.GroupingSpecification;
import pl.edu.sybeto.cocos.services.statistics.specification.UsersQuotesUsageGroupingSpecification;

public class UsersQuotesUsageReportGenerator extends ReportGenerator {

    /**
     * Spring injects this only into an instance it creates or configures; otherwise generate has
     * no repository to call.
     */
    @Autowired
    private UsersQuotesUsageReportSimpleJpaRepository reportRepository;

    @Override
    public ReportType getReportType() {
        return ReportType.QUOTES;
    }

    @Override
    public CocosReportResult generate(CocosReportRequest request) {
        // The specification is typed to CocosUser, matching the repository's entity type, so the
        // grouped query's root is the CocosUser entity.
        GroupingSpecification<CocosUser> spec = new UsersQuotesUsageGroupingSpecification(request, definition);
        List<Tuple> results = reportRepository.group(spec);
        return processResults(request, results);
    }

}
