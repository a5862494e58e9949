/*
 * Maps a report request filter to criteria on report type, description, status and creation date,
 * leaving the base class to drop unset ones and AND the rest, with distinct turned off.
 */
package pl.edu.sybeto.cocos.services.database.specification;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;
import pl.edu.sybeto.cocos.services.api.utils.filter.ReportRequestFilter;

/**
 * Specification for {@link CocosReportRequest} objects.
 *
 */
public class ReportRequestFilterSpecification extends BaseInquirySpecification<CocosReportRequest, ReportRequestFilter> {

    /**
     * See {@link BaseInquirySpecification#BaseInquirySpecification(BaseInquiry)}.
     */
    public ReportRequestFilterSpecification(ReportRequestFilter filter) {
        super(filter);
    }

    @Override
    protected void modifyQuery(CriteriaQuery<?> query) {
        query.distinct(false);
    }

    @Override
    protected List<Predicate> getPredicates(Root<CocosReportRequest> root, CriteriaBuilder cb) {
        List<Predicate> predicates = new ArrayList<>();

        // reportType and reportStatus take collections, so each accepts any of several values;
        // null or empty means no filter.
        predicates.add(createInPredicate("reportType", inquiry.getReportType(), root, cb));
        // The filter's report description is matched against the entity's description attribute as
        // a case-insensitive substring.
        predicates.add(createLikePredicate("description", inquiry.getReportDescription(), root, cb));
        predicates.add(createInPredicate("reportStatus", inquiry.getReportStatus(), root, cb));

        // Either date bound may be absent; only the present ones restrict the creation date.
        if (inquiry.getCreationDate() != null) {
            predicates.add(createGreaterThanPredicate("creationDate", inquiry.getCreationDate().getGreaterThan(), root, cb, false));
            predicates.add(createLessThanPredicate("creationDate", inquiry.getCreationDate().getLessThan(), root, cb, false));
        }

        return predicates;
    }
}
