/*
 * Builds the JPA criteria filter for user-domain listings: the inherited specification asks
 * getPredicates for its predicates, here a like match on domainName and an equality match on the
 * trusted flag, both read from the inquiry held by the base class.
 */
package pl.edu.sybeto.cocos.services.database.specification;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import pl.edu.sybeto.cocos.services.api.model.CocosUserDomain;
import pl.edu.sybeto.cocos.services.api.utils.filter.UserDomainFilter;

public class UserDomainFilterSpecification extends BaseInquirySpecification<CocosUserDomain, UserDomainFilter> {
    public UserDomainFilterSpecification(UserDomainFilter inquiry) {
        super(inquiry);
    }

    @Override
    protected List<Predicate> getPredicates(Root<CocosUserDomain> root, CriteriaBuilder cb) {
        List<Predicate> predicates = new ArrayList<>();
        // Both predicates are always added; the base class helpers decide what a null filter value
        // does.
        predicates.add(createLikePredicate("domainName", inquiry.getDomainName(), root, cb));
        predicates.add(createEqualsPredicate("trusted", inquiry.getTrusted(), root, cb));
        return predicates;
    }
}
