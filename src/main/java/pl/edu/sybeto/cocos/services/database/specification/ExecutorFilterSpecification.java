/*
 * Maps an executor filter to criteria: a substring match on business ID, a status set, and
 * optional numeric ranges over nine query statistics, namely total, successful and failed counts,
 * times and mean times. Every range is handled alike: a null range is skipped, and its lower and
 * upper bounds each add a predicate only when present. The base class drops the nulls, prepends
 * any ID restriction and ANDs the rest, with distinct turned off.
 */
package pl.edu.sybeto.cocos.services.database.specification;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import pl.edu.sybeto.cocos.services.api.model.executor.CocosExecutor;
import pl.edu.sybeto.cocos.services.api.utils.filter.ExecutorFilter;

/**
 * Specification for {@link CocosExecutor} objects.
 *
 */
public class ExecutorFilterSpecification extends BaseInquirySpecification<CocosExecutor, ExecutorFilter> {

    /**
     * See {@link BaseInquirySpecification#BaseInquirySpecification(BaseInquiry)}.
     */
    public ExecutorFilterSpecification(ExecutorFilter filter) {
        super(filter);
    }

    @Override
    protected void modifyQuery(CriteriaQuery<?> query) {
        // Replaces the base default so results are not made distinct.
        query.distinct(false);
    }

    @Override
    protected List<Predicate> getPredicates(Root<CocosExecutor> root, CriteriaBuilder cb) {
        List<Predicate> predicates = new ArrayList<>();

        // Case-insensitive substring match; a blank business ID adds nothing.
        predicates.add(createLikePredicate("businessId", inquiry.getBusinessId(), root, cb));

        // A null or empty status collection adds no restriction; otherwise the status must be one
        // of the listed values.
        predicates.add(createInPredicate("status", inquiry.getStatus(), root, cb));

        if (inquiry.getQueriesCount() != null) {
            // The bounds are independent, so greaterThan 10 exclusive with lessThan 20 inclusive
            // keeps counts 11 through 20, and either bound alone gives an open range.
            predicates.add(createGreaterThanPredicate("queriesCount", inquiry.getQueriesCount().getGreaterThan(), root, cb, false));
            predicates.add(createLessThanPredicate("queriesCount", inquiry.getQueriesCount().getLessThan(), root, cb, false));
        }

        if (inquiry.getSuccessfulQueriesCount() != null) {
            // Same two-bound pattern as the total count, applied to successful queries.
            predicates.add(createGreaterThanPredicate("successfulQueriesCount", inquiry.getSuccessfulQueriesCount().getGreaterThan(), root, cb, false));
            predicates.add(createLessThanPredicate("successfulQueriesCount", inquiry.getSuccessfulQueriesCount().getLessThan(), root, cb, false));
        }

        if (inquiry.getFailureQueriesCount() != null) {
            // Same two-bound pattern, applied to failed queries.
            predicates.add(createGreaterThanPredicate("failureQueriesCount", inquiry.getFailureQueriesCount().getGreaterThan(), root, cb, false));
            predicates.add(createLessThanPredicate("failureQueriesCount", inquiry.getFailureQueriesCount().getLessThan(), root, cb, false));
        }

        if (inquiry.getQueriesTime() != null) {
            // Time ranges are compared as given, with no unit conversion applied here.
            predicates.add(createGreaterThanPredicate("queriesTime", inquiry.getQueriesTime().getGreaterThan(), root, cb, false));
            predicates.add(createLessThanPredicate("queriesTime", inquiry.getQueriesTime().getLessThan(), root, cb, false));
        }

        if (inquiry.getSuccessfulQueriesTime() != null) {
            predicates.add(createGreaterThanPredicate("successfulQueriesTime", inquiry.getSuccessfulQueriesTime().getGreaterThan(), root, cb, false));
            predicates.add(createLessThanPredicate("successfulQueriesTime", inquiry.getSuccessfulQueriesTime().getLessThan(), root, cb, false));
        }

        if (inquiry.getFailureQueriesTime() != null) {
            predicates.add(createGreaterThanPredicate("failureQueriesTime", inquiry.getFailureQueriesTime().getGreaterThan(), root, cb, false));
            predicates.add(createLessThanPredicate("failureQueriesTime", inquiry.getFailureQueriesTime().getLessThan(), root, cb, false));
        }

        if (inquiry.getQueriesMeanTime() != null) {
            // Mean times are compared directly with the queriesMeanTime attribute rather than
            // derived from time and count in the query.
            predicates.add(createGreaterThanPredicate("queriesMeanTime", inquiry.getQueriesMeanTime().getGreaterThan(), root, cb, false));
            predicates.add(createLessThanPredicate("queriesMeanTime", inquiry.getQueriesMeanTime().getLessThan(), root, cb, false));
        }

        if (inquiry.getSuccessfulQueriesMeanTime() != null) {
            predicates.add(createGreaterThanPredicate("successfulQueriesMeanTime", inquiry.getSuccessfulQueriesMeanTime().getGreaterThan(), root, cb, false));
            predicates.add(createLessThanPredicate("successfulQueriesMeanTime", inquiry.getSuccessfulQueriesMeanTime().getLessThan(), root, cb, false));
        }

        if (inquiry.getFailureQueriesMeanTime() != null) {
            predicates.add(createGreaterThanPredicate("failureQueriesMeanTime", inquiry.getFailureQueriesMeanTime().getGreaterThan(), root, cb, false));
            predicates.add(createLessThanPredicate("failureQueriesMeanTime", inquiry.getFailureQueriesMeanTime().getLessThan(), root, cb, false));
        }

        // The list may hold nulls for unset bounds; toPredicate in the base class removes them
        // before combining.
        return predicates;
    }
}
