/*
 * Front end for statistics reports: it lists the report types and definitions that the injected
 * generators offer, stores submitted requests, and reads requests and results back. Submission and
 * generation are linked by events. A stored request fires a request event after its transaction
 * commits, and a completion event from the generator marks the request COMPLETED. Every public
 * method runs in a transaction because the class is annotated with @Transactional.
 */
package pl.edu.sybeto.cocos.services.statistics;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import pl.edu.sybeto.cocos.services.api.CocosStatisticsService;
import pl.edu.sybeto.cocos.services.api.CocosUserService;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.statistics.ReportGenerator;
import pl.edu.sybeto.cocos.services.api.model.statistics.ReportType;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ReportDefinition;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.ReportStatus;
import pl.edu.sybeto.cocos.services.api.model.statistics.result.CocosReportResult;
import pl.edu.sybeto.cocos.services.api.utils.filter.ReportRequestFilter;
import pl.edu.sybeto.cocos.services.database.repositories.CocosReportRequestRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosReportResultRepository;
import pl.edu.sybeto.cocos.services.database.specification.ReportRequestFilterSpecification;
import pl.edu.sybeto.cocos.services.statistics.events.CocosReportGenerationCompletedEvent;
import pl.edu.sybeto.cocos.services.statistics.events.CocosReportRequestEvent;

@Component
@Transactional
public class CocosStatisticsServiceImpl implements CocosStatisticsService {

    @Autowired
    private CocosReportRequestRepository reportRequestRepository;
    @Autowired
    private CocosReportResultRepository reportResultRepository;
    @Autowired
    private CocosUserService userService;
    @Autowired
    protected ApplicationEventPublisher eventPublisher;

    private List<ReportGenerator> reportGenerators;

    @Autowired
    public void setReportGenerators(List<ReportGenerator> reportGenerators) {
        this.reportGenerators = reportGenerators;
    }

    /**
     * Gives one entry per injected generator, in injection order, so two generators with the same
     * type list that type twice.
     */
    public List<ReportType> fetchReportType() {
        return reportGenerators.stream()
            .map(gen -> gen.getReportType())
            .collect(Collectors.toList());
    }

    /**
     * Throws NoSuchElementException if no generator has the type, and NullPointerException if
     * reportType is null.
     */
    public ReportDefinition fetchReportDefinition(ReportType reportType) {
        return reportGenerators.stream()
            .filter(rg -> reportType.equals(rg.getReportType()))
            .map(rg -> rg.getDefinition())
            .findAny().get();
    }

    /**
     * The creator and date are overwritten with the current user and the clock, whatever the
     * caller set. The event is only registered here and fires after this transaction commits, so
     * the generator, working in another thread and transaction, runs only once the request is
     * saved.
     */
    public CocosReportRequest submitReportRequest(CocosReportRequest request) {
        CocosUser user = userService.getCurrentUser();
        request.setCreatedBy(user);
        request.setCreationDate(new Date());

        publishReportRequestEvent(request);
        return reportRequestRepository.saveAndFlush(request);
    }

    /**
     * Returns null when no request has this id, as Spring Data's findOne does.
     */
    public CocosReportRequest fetchReportRequest(Long id) {
        return reportRequestRepository.findOne(id);
    }

    /**
     * The filter becomes a JPA Specification, so its criteria and the paging are applied in the
     * query itself.
     */
    public Page<CocosReportRequest> fetchAll(ReportRequestFilter filter, Pageable pageable) {
        Specification<CocosReportRequest> specification = new ReportRequestFilterSpecification(filter);
        return reportRequestRepository.findAll(specification, pageable);
    }

    private void publishReportRequestEvent(CocosReportRequest request) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter(){

            @Override
            public void afterCommit() {
                eventPublisher.publishEvent(new CocosReportRequestEvent(request));
            }
        });
    }

    /**
     * Reloads the request by id rather than using the event's copy, so the status change is made
     * on the managed entity. The event's request must therefore carry an id.
     */
    @EventListener
    @Transactional
    public void onCocosReportGenerationCompletedEvent(CocosReportGenerationCompletedEvent event) {
        CocosReportRequest request = fetchReportRequest(event.getSource().getId());
        request.setReportStatus(ReportStatus.COMPLETED);

        reportRequestRepository.saveAndFlush(request);
    }

    public CocosReportResult fetchReportResult(CocosReportRequest request) {
        return reportResultRepository.findByReportRequest(request);
    }
}
