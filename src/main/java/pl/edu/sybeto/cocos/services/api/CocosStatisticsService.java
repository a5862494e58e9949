/*
 * Statistics reports: the report types and their definitions, submitting a report request
 * (generated asynchronously), and reading requests and their results.
 */
package pl.edu.sybeto.cocos.services.api;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import pl.edu.sybeto.cocos.services.api.model.statistics.ReportType;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ReportDefinition;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;
import pl.edu.sybeto.cocos.services.api.model.statistics.result.CocosReportResult;
import pl.edu.sybeto.cocos.services.api.utils.filter.ReportRequestFilter;

/**
 * Report requests are read by id or as a filtered page, and a result is fetched by passing its
 * request. The report definitions built in the services' configuration list named columns, each
 * backed by a data provider.
 */
public interface CocosStatisticsService {

    List<ReportType> fetchReportType();

    ReportDefinition fetchReportDefinition(ReportType reportType);

    /**
     * Returns the request, not its result; the result is read later through fetchReportResult.
     */
    CocosReportRequest submitReportRequest(CocosReportRequest request);

    CocosReportRequest fetchReportRequest(Long id);

    Page<CocosReportRequest> fetchAll(ReportRequestFilter filter, Pageable pageable);

    CocosReportResult fetchReportResult(CocosReportRequest request);
}
