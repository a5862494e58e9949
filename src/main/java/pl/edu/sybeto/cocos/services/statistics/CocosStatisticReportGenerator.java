/*
 * Builds report results in the background. On each report request event it finds the generator
 * registered for the request's report type, runs it and links the result back to the request. It
 * then announces completion and persists the result. The generators are the ReportGenerator beans
 * that Spring injects as a list.
 */
package pl.edu.sybeto.cocos.services.statistics;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.model.statistics.ReportGenerator;
import pl.edu.sybeto.cocos.services.api.model.statistics.ReportType;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;
import pl.edu.sybeto.cocos.services.api.model.statistics.result.CocosReportResult;
import pl.edu.sybeto.cocos.services.database.repositories.CocosReportResultRepository;
import pl.edu.sybeto.cocos.services.statistics.events.CocosReportGenerationCompletedEvent;
import pl.edu.sybeto.cocos.services.statistics.events.CocosReportRequestEvent;

@Component
public class CocosStatisticReportGenerator {

    @Autowired
    private CocosReportResultRepository reportResultRepository;
    @Autowired
    protected ApplicationEventPublisher eventPublisher;
    private List<ReportGenerator> reportGenerators;

    @Autowired
    public void setReportGenerators(List<ReportGenerator> reportGenerators) {
        this.reportGenerators = reportGenerators;
    }

    /**
     * Throws NoSuchElementException when no generator has the type; if several share the type, any
     * one of them may be chosen.
     */
    private ReportGenerator fetchGenerator(ReportType reportType) {
        return reportGenerators.stream()
            .filter(rg -> reportType.equals(rg.getReportType()))
            .findAny().get();
    }

    /**
     * Runs on Spring's async executor in its own transaction, so the thread that published the
     * request event is not held while the report is built.
     */
    @Async
    @Transactional
    @EventListener
    public CocosReportResult onCocosReportRequestEvent(CocosReportRequestEvent event) {
        CocosReportRequest request = event.getSource();

        CocosReportResult result = fetchGenerator(request.getReportType()).generate(request);
        result.setReportRequest(request);

        // The completion event is published before the result is saved, so a listener that handles
        // it synchronously runs before saveAndFlush below.
        eventPublisher.publishEvent(new CocosReportGenerationCompletedEvent(request));
        return reportResultRepository.saveAndFlush(result);
    }



}
