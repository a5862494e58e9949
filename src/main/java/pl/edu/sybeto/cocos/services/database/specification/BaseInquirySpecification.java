/*
 * Supplies the shared toPredicate for every inquiry-based specification: it lets the subclass
 * adjust the query, prepends an optional ID restriction, appends the subclass predicates, discards
 * nulls and combines the rest with AND. The inquiry sits in a final field that subclasses read in
 * getPredicates.
 */
package pl.edu.sybeto.cocos.services.database.specification;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;
import pl.edu.sybeto.cocos.services.api.utils.filter.BaseInquiry;

/**
 * Base class for specifications using some inquiries. It handle Inquiries holds IDs of objects.
 *
 * @param <B> - type of bean for specification
 * @param <I> - type of inquiry assigned to bean
 */
public abstract class BaseInquirySpecification<B extends CocosBean, I extends BaseInquiry> extends BaseSpecification<B> {

    /**
     * Inquiry to be used for creating specification.
     */
    protected final I inquiry;

    /**
     * Constructor creating specification using given inquiry.
     *
     * @param inquiry inquiry used for creating specification criteria
     */
    public BaseInquirySpecification(I inquiry) {
        this.inquiry = inquiry;
    }

    /**
     * Convert inquiry to predicate using provided {@link Root} and {@link CriteriaBuilder} (which are used for generating the predicate.
     * @see org.springframework.data.jpa.domain.Specification#toPredicate(Root, CriteriaQuery, CriteriaBuilder)
     */
    @Override
    public final Predicate toPredicate(Root<B> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
        // Runs before any predicate is built, so a subclass override of modifyQuery decides the
        // distinct flag for every query using this specification.
        modifyQuery(query);

        List<Predicate> predicates = new ArrayList<>();

        // Comes first so the ID restriction, when present, leads the AND list ahead of the
        // subclass predicates.
        Predicate idPredicate = getIdPredicate(root, cb);
        if (idPredicate != null) {
            predicates.add(idPredicate);
        }

        predicates.addAll(getPredicates(root, cb));

        // remove null elements
        predicates = predicates.stream().filter(p -> p != null).collect(Collectors.toList());

        if (predicates.isEmpty()) {
            // Returning null when no criterion is set lets Spring Data treat the specification as
            // no restriction, so an empty filter matches every row.
            return null;
        } else {
            return cb.and(predicates.toArray(new Predicate[predicates.size()]));
        }
    }

    /**
     * @return ID predicate if {@link BaseInquiry#getIds()} is set
     */
    protected Predicate getIdPredicate(Root<B> root, CriteriaBuilder cb) {
        // Uses createInPredicate, so a null or empty ID collection gives null and imposes no ID
        // restriction.
        return createInPredicate("id", inquiry.getIds(), root, cb, false);
    }
}
