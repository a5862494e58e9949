/*
 * Produces the QUERIES report. generate wraps the request and the inherited report definition in a
 * QueriesGroupingSpecification and hands it to the repository's group method, which runs one
 * grouped Criteria query. It then passes the resulting tuples to the inherited processResults. No
 * state is kept between calls apart from the injected repository.
 */
package pl.edu.sybeto.cocos.services.statistics.definition.generator;

import java.util.List;

import javax.persistence.Tuple;

import org.springframework.beans.factory.annotation.Autowired;

import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQueryBase;
import pl.edu.sybeto.cocos.services.api.model.statistics.ReportGenerator;
import pl.edu.sybeto.cocos.services.api.model.statistics.ReportType;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;
import pl.edu.sybeto.cocos.services.api.model.statistics.result.CocosReportResult;
import pl.edu.sybeto.cocos.services.statistics.repositories.QueriesReportSimpleJpaRepository;
import pl.edu.sybeto.cocos.services.statistics.specification.GroupingSpecification;
import pl.edu.sybeto.cocos.services.statistics.specification.QueriesGroupingSpecification;

public class QueriesReportGenerator extends ReportGenerator {

    /**
     * Spring fills this only when it creates or configures this object; a generator built with new
     * has it null, so generate throws a NullPointerException.
     */
    @Autowired
    private QueriesReportSimpleJpaRepository reportRepository;

    @Override
    public ReportType getReportType() {
        return ReportType.QUERIES;
    }

    @Override
    public CocosReportResult generate(CocosReportRequest request) {
        // definition is inherited from ReportGenerator; the specification reads the request's
        // columns and dates and the definition's column data providers.
        GroupingSpecification<CocosUserQueryBase> spec = new QueriesGroupingSpecification(request, definition);
        List<Tuple> results = reportRepository.group(spec);
        return processResults(request, results);
    }

}
