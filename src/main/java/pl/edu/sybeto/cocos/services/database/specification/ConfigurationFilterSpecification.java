/*
 * Maps a configuration filter to criteria on name, primary, secondary and owning user; the base
 * class ANDs them with any ID restriction, and distinct is turned off.
 */
package pl.edu.sybeto.cocos.services.database.specification;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang.StringUtils;

import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.utils.filter.ConfigurationFilter;

/**
 * Specification for {@link CocosConfiguration} objects.
 *
 */
public class ConfigurationFilterSpecification extends BaseInquirySpecification<CocosConfiguration<?>, ConfigurationFilter> {

    /**
     * See {@link BaseInquirySpecification#BaseInquirySpecification(BaseInquiry)}.
     */
    public ConfigurationFilterSpecification(ConfigurationFilter filter) {
        super(filter);
    }

    @Override
    protected void modifyQuery(CriteriaQuery<?> query) {
        // Replaces the base default so results are not made distinct.
        query.distinct(false);
    }

    @Override
    protected List<Predicate> getPredicates(Root<CocosConfiguration<?>> root, CriteriaBuilder cb) {
        List<Predicate> predicates = new ArrayList<>();

        predicates.add(createLikePredicate("name", inquiry.getName(), root, cb));
        // With forceEmptyParams set, a null primary still yields no predicate, since
        // createEqualsPredicate returns null for it; the flag only matters for blank non-null
        // values such as an empty string, which are then matched exactly.
        if (StringUtils.isNotBlank(inquiry.getPrimary()) || inquiry.isForceEmptyParams()) {
            predicates.add(createEqualsPredicate("primary", inquiry.getPrimary(), root, cb));
        }
        // Same rule as for primary, applied to secondary.
        if (StringUtils.isNotBlank(inquiry.getSecondary()) || inquiry.isForceEmptyParams()) {
            predicates.add(createEqualsPredicate("secondary", inquiry.getSecondary(), root, cb));
        }
        // With useJoin true and the single-segment name user, createPath makes no join and
        // compares the user attribute itself with the given ID value.
        predicates.add(createEqualsPredicate("user", inquiry.getUserId(), root, cb, true));
        return predicates;
    }
}
