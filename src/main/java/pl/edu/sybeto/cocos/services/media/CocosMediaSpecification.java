/*
 * Builds JPA criteria predicates for searching media from a CocosMediaFilter: name patterns,
 * allowed types, creation-date and size ranges, and the creating user. The base class combines the
 * returned list.
 */
package pl.edu.sybeto.cocos.services.media;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import pl.edu.sybeto.cocos.services.api.model.media.CocosMedia;
import pl.edu.sybeto.cocos.services.api.utils.filter.CocosMediaFilter;
import pl.edu.sybeto.cocos.services.database.specification.BaseInquirySpecification;

public class CocosMediaSpecification extends BaseInquirySpecification<CocosMedia, CocosMediaFilter> {

    public CocosMediaSpecification(CocosMediaFilter fitler) {
        super(fitler);
    }

    @Override
    protected List<Predicate> getPredicates(Root<CocosMedia> root, CriteriaBuilder cb) {
        List<Predicate> predicates = new ArrayList<>();
        predicates.add(createLikePredicate("name", inquiry.getName(), root, cb));
        predicates.add(createLikePredicate("originalName", inquiry.getOriginalName(), root, cb));
        predicates.add(createInPredicate("type", inquiry.getTypes(), root, cb));
        // Range objects are optional, so each is null-checked before its bounds are read, since
        // otherwise the getter call would throw. Each bound becomes its own predicate, so a range
        // can be open on either side.
        if (inquiry.getCreationDate() != null) {
            predicates.add(createLessThanPredicate("creationDate", inquiry.getCreationDate().getLessThan(), root, cb, false));
            predicates.add(createGreaterThanPredicate("creationDate", inquiry.getCreationDate().getGreaterThan(), root, cb, false));
        }
        if (inquiry.getSize() != null) {
            predicates.add(createLessThanPredicate("size", inquiry.getSize().getLessThan(), root, cb, false));
            predicates.add(createGreaterThanPredicate("size", inquiry.getSize().getGreaterThan(), root, cb, false));
        }
        // The dotted path reaches the id of the related creator entity.
        predicates.add(createEqualsPredicate("createdBy.id", inquiry.getCreatedByUserId(), root, cb));
        return predicates;
    }
}
