/*
 * Turns a QueryInquiry into JPA criteria predicates over CocosQuery entities, and the base inquiry
 * specification combines them. The inquiry's type, cutoff date, status and simulation ids each add
 * exactly one predicate.
 */
package pl.edu.sybeto.cocos.services.maintenance.specification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.database.specification.BaseInquirySpecification;

public class CocosQuerySpecification extends BaseInquirySpecification<CocosQuery, QueryInquiry> {

    public CocosQuerySpecification(QueryInquiry inquiry) {
        super(inquiry);
    }

    @Override
    protected List<Predicate> getPredicates(Root<CocosQuery> root, CriteriaBuilder cb) {
        List<Predicate> predicates = new ArrayList<>();
        // getType() must be non-null here, or building the predicates fails with a
        // NullPointerException.
        predicates.add(createTypePredicate(inquiry.getType().getName(), root, cb));
        predicates.add(olderThanPredicate("queryAddDate", inquiry.getOlderThan(), root, cb));
        predicates.add(createEqualsPredicate("status", inquiry.getStatus(), root, cb));
        predicates.add(createInPredicate("simulation.businessId", inquiry.getSimulationBusinessIds(), root, cb, true));
        return predicates;
    }

    private Predicate olderThanPredicate(String propName, Date propValue, Root<CocosQuery> root, CriteriaBuilder cb) {
        if (propValue != null) {
            return cb.lessThan(root.get(propName), propValue);
        }
        // With no cutoff date this returns an empty conjunction, which is always true, so the list
        // keeps one entry per criterion without narrowing the results.
        return cb.and();
    }

}
