/*
 * Turns an access-request filter into JPA criteria: each filled field of the filter yields one
 * predicate through the base-class helpers, and the base class drops the nulls and ANDs the rest
 * together with any ID restriction. Unlike the sibling specifications, it leaves the query's
 * distinct flag untouched.
 */
package pl.edu.sybeto.cocos.services.database.specification;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import pl.edu.sybeto.cocos.services.api.model.CocosAccessRequest;
import pl.edu.sybeto.cocos.services.api.utils.filter.AccessRequestFilter;

/**
 * Specification for {@link CocosAccessRequest} objects.
 */
public class AccessRequestFilterSpecification extends BaseInquirySpecification<CocosAccessRequest, AccessRequestFilter> {

    /**
     * See {@link BaseInquirySpecification#BaseInquirySpecification(BaseInquiry)}.
     */
    public AccessRequestFilterSpecification(AccessRequestFilter filter) {
        super(filter);
    }

    /**
     * Overrides the base default of distinct true, so the query keeps whatever distinct setting it
     * already had.
     */
    @Override
    protected void modifyQuery(CriteriaQuery<?> query) {
        // do nothing
    }

    @Override
    protected List<Predicate> getPredicates(Root<CocosAccessRequest> root, CriteriaBuilder cb) {
        List<Predicate> predicates = new ArrayList<>();

        predicates.add(createLikePredicate("firstname", inquiry.getFirstname(), root, cb));
        predicates.add(createLikePredicate("surname", inquiry.getSurname(), root, cb));
        // The username is read through user with useJoin true, so user becomes an inner join; a
        // blank username adds no predicate.
        predicates.add(createLikePredicate("user.username", inquiry.getUsername(), root, cb, true));
        predicates.add(createLikePredicate("affiliation", inquiry.getAffiliation(), root, cb));

        predicates.add(createInPredicate("status", inquiry.getStatuses(), root, cb));

        // A null date range adds nothing; inside it, a null bound yields a null predicate that the
        // base class drops, so a one-sided range works.
        if (inquiry.getDate() != null) {
            predicates.add(createGreaterThanPredicate("date", inquiry.getDate().getGreaterThan(), root, cb, false));
            predicates.add(createLessThanPredicate("date", inquiry.getDate().getLessThan(), root, cb, false));
        }

        return predicates;
    }
}
