/*
 * Turns a UserFilter into JPA predicates over CocosUser for the base specification: a like match
 * on username, optional quota bounds, a role membership test, and equality on domain, enabled and
 * lock state.
 */
package pl.edu.sybeto.cocos.services.database.specification;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.utils.filter.UserFilter;

public class UserFilterSpecification extends BaseInquirySpecification<CocosUser, UserFilter> {

    public UserFilterSpecification(UserFilter filter) {
        super(filter);
    }

    @Override
    protected List<Predicate> getPredicates(Root<CocosUser> root, CriteriaBuilder cb) {
        List<Predicate> predicates = new ArrayList<>();
        predicates.add(createLikePredicate("username", inquiry.getUsername(), root, cb));
        // Quota bounds are added only when a quota range object exists.
        if (inquiry.getQuota() != null) {
        	predicates.add(createGreaterThanPredicate("filesystemQuota", inquiry.getQuota().getGreaterThan(), root, cb, false));
        	predicates.add(createLessThanPredicate("filesystemQuota", inquiry.getQuota().getLessThan(), root, cb, false));
        }
        predicates.add(createEqualsPredicate("domain", inquiry.getDomain(), root, cb));
        // A null or empty role list adds no predicate at all.
        if (!CollectionUtils.isEmpty(inquiry.getRoles())) {
            predicates.add(createInPredicate("authorities.authority", inquiry.getRoles(), root, cb, true));
        }
        predicates.add(createEqualsPredicate("enabled", inquiry.isEnabled(), root, cb));
        // The entity stores accountNonLocked, so the locked filter is inverted: locked true
        // matches accountNonLocked false, and a null value stays null.
        predicates.add(createEqualsPredicate("accountNonLocked", BooleanUtils.negate(inquiry.isLocked()), root, cb));
        return predicates;
    }


}
