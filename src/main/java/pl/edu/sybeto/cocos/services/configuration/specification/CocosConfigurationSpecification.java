/*
 * Builds a JPA criteria predicate that matches configurations on name, primary, secondary and user
 * from a descriptor. The first three go through equalsOrNullPredicate, governed by two fluent
 * flags set before the repository calls toPredicate. forceNull, on by default, makes a missing
 * value require NULL_EMPTY_VALUE_EQUIVALENT; otherwise a missing value is ignored.
 * allowNullAsAlternative lets a set value also match NULL_EMPTY_VALUE_EQUIVALENT. The user column
 * is compared with the user's id, or must be SQL null when there is no user.
 */
package pl.edu.sybeto.cocos.services.configuration.specification;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;

/**
 * Implement specification for fetching correct {@link CocosConfiguration}.
 * 
 */
public class CocosConfigurationSpecification implements Specification<CocosConfiguration<?>> {

    private static final String NULL_EMPTY_VALUE_EQUIVALENT = "";

    /**
     * The descriptor reference is held, not copied, so later changes to it affect predicates built
     * afterwards.
     */
    private final ConfigurationDescriptor descriptor;

    private boolean forceNull = true;

    private boolean allowNullAsAlternative = false;

    public CocosConfigurationSpecification(ConfigurationDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public Predicate toPredicate(Root<CocosConfiguration<?>> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
        List<Predicate> restrictions = new LinkedList<>();
        restrictions.add(equalsOrNullPredicate("name", descriptor.getConfigurationName(), root, cb));
        restrictions.add(equalsOrNullPredicate("primary", descriptor.getPrimary(), root, cb));
        restrictions.add(equalsOrNullPredicate("secondary", descriptor.getSecondary(), root, cb));
        // With no user, only rows whose user is null match, so a user-less descriptor never
        // returns user-specific rows.
        if (descriptor.getUser() != null) {
            restrictions.add(equalsPredicate("user", descriptor.getUser().getId(), root, cb));
        } else {
            restrictions.add(equalsPredicate("user", null, root, cb));
        }
        // All four restrictions are combined with AND.
        return cb.and(restrictions.toArray(new Predicate[restrictions.size()]));
    }

    protected final <V> Predicate equalsOrNullPredicate(String propName, V propValue, Root<?> root, CriteriaBuilder cb) {
        if (propValue != null) {
            Predicate predicate = cb.equal(root.get(propName), propValue);
            if (allowNullAsAlternative) {
                // For example, primary=P with the flag on yields primary = P OR primary =
                // NULL_EMPTY_VALUE_EQUIVALENT.
                return cb.or(predicate, cb.equal(root.get(propName), NULL_EMPTY_VALUE_EQUIVALENT));
            } else {
                return predicate;
            }
        } else {
            if (forceNull) {
                return cb.equal(root.get(propName), NULL_EMPTY_VALUE_EQUIVALENT);
            } else {
                // cb.and() with no arguments is an always-true conjunction, leaving the column
                // unrestricted.
                return cb.and();
            }
        }
    }

    protected final <V> Predicate equalsPredicate(String propName, V propValue, Root<?> root, CriteriaBuilder cb) {
        Predicate predicate;
        if (propValue != null) {
            predicate = cb.equal(root.get(propName), propValue);
        } else {
            // Uses IS NULL, since an equality test against null would match no rows.
            predicate = cb.isNull(root.get(propName));
        }
        return predicate;
    }

    /**
     * Returns this so the flag can be chained onto the constructor, as fetchAllConfigurations
     * does.
     */
    public CocosConfigurationSpecification setForceNull(boolean forceNull) {
        this.forceNull = forceNull;
        return this;
    }

    public CocosConfigurationSpecification setAllowNullAsAlternative(boolean allowNullAsAlternative) {
        this.allowNullAsAlternative = allowNullAsAlternative;
        return this;
    }
}
