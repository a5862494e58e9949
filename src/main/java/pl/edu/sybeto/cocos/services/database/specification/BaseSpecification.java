/*
 * Builds JPA criteria predicates from single filter values, each helper returning null when its
 * value is absent so that callers can collect results unconditionally and strip the nulls
 * afterwards. All helpers resolve a dotted property name into a criteria path through createPath,
 * either by chained attribute navigation or by inner joins for every segment but the last.
 * Comparison helpers accept either a raw value with an inclusive flag or an InclusivityAware
 * wrapper carrying both. Subclasses supply getPredicates and may replace the default distinct
 * setting in modifyQuery.
 */
package pl.edu.sybeto.cocos.services.database.specification;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.collections.iterators.ArrayIterator;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jpa.domain.Specification;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;
import pl.edu.sybeto.cocos.services.api.utils.filter.InclusivityAware;

/**
 * Parses provided {@link BaseInquiry} to search criteria.
 *
 * @param <B> - type of bean for specification
 *
 */
public abstract class BaseSpecification<B extends CocosBean> implements Specification<B> {

    /**
     * Used only to report a class name that cannot be loaded in createTypePredicate.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseSpecification.class);

    /**
     * Placed at both ends of a like value so the match becomes a substring search.
     */
    private static final char LIKE_WILDCARD_CHAR = '%';

    /**
     * Separates the segments of a nested property name such as user.username.
     */
    private static final char PATH_SEPARATOR = '.';

    /**
     * Method enable to modify criteria query.
     *
     * @param query given query
     */
    protected void modifyQuery(CriteriaQuery<?> query) {
        // Default for subclasses that do not override it; when createPath joins a collection, one
        // root row can appear once per joined row, and distinct collapses those repeats.
        query.distinct(true);
    }

    /**
     * Method create {@link Path} from name.
     *
     * @param propName : attribute name of {@link Path}.
     * @param root     {@link Root}.
     * @param useJoin  true if should use join
     * @param <T>      class type extracted
     * @return {@link Path}.
     */
    protected <T> Path<T> createPath(String propName, Root<?> root, boolean useJoin) {
        // Raw types let the same variable hold the root and then each nested path without generic
        // casts; the result is returned through an unchecked conversion to Path<T>.
        Path path;
        // StringUtils.split treats adjacent separators as one, so a name like a..b gives the same
        // two segments as a.b.
        String[] props = StringUtils.split(propName, PATH_SEPARATOR);
        // With a join, every segment but the last becomes an inner join from the previous From and
        // the last is read as an attribute; for example user.username joins user and returns its
        // username path.
        if (useJoin) {
            Iterator<String> iterator = new ArrayIterator(props);
            From from = root;
            while (iterator.hasNext()) {
                String next = iterator.next();
                if (iterator.hasNext()) {
                    // Each call adds a new inner join; calling createPath twice with the same name
                    // builds two separate joins, not a shared one.
                    from = from.join(next);
                } else {
                    // The last segment is read with get from the final join, so a single-segment
                    // name makes no join at all even when useJoin is true.
                    return from.get(next);
                }
            }
            // Reached only when the split gives no segments, as for an empty name, so the caller
            // then gets a null path.
            return null;
        } else {
            // Without a join each segment is read with get from the previous path, so a.b becomes
            // root.get(a).get(b); an empty name leaves the root itself as the result.
            path = root;
            for (String prop : props) {
                path = path.get(prop);
            }
        }
        return path;
    }

    /**
     * Create equals {@link Predicate} for non null property value without join.
     *
     * @param propName  name of {@link CocosBean} property
     * @param propValue value to be filtered, could be a path
     * @param root      {@link Root}
     * @param cb        {@link CriteriaBuilder}
     * @param <T>       type of extracted property
     * @return {@link Predicate} with create equals predicate or null if full property is not set
     */
    protected final <T> Predicate createEqualsPredicate(String propName, T propValue, Root<?> root, CriteriaBuilder cb) {
        // Delegates with useJoin false, so nested names are navigated by get rather than joined.
        return createEqualsPredicate(propName, propValue, root, cb, false);
    }

    /**
     * Create equals {@link Predicate} for non null property value.
     * @param propName name of {@link CocosBean} property
     * @param propValue value to be filtered, could be a path
     * @param root {@link Root}
     * @param cb {@link CriteriaBuilder}
     * @param useJoin {@code true} if join should be used
     * @param <T> type of extracted property
     * @return {@link Predicate} with create equals predicate if not null property value
     *          otherwise {@code null}
     */
    protected final <T> Predicate createEqualsPredicate(String propName, T propValue, Root<?> root, CriteriaBuilder cb, boolean useJoin) {
        Predicate predicate = null;
        // A null value gives no predicate rather than an IS NULL test; an empty string, by
        // contrast, is not null and still produces an equality check.
        if (propValue != null) {
            Path<T> path = createPath(propName, root, useJoin);
            predicate = cb.equal(path, propValue);
        }
        return predicate;
    }

    /**
     * Create inequality {@link Predicate} for non null property value without join.
     *
     * @param propName  name of {@link CocosBean} property
     * @param propValue value to be filtered, could be a path
     * @param root      {@link Root}
     * @param cb        {@link CriteriaBuilder}
     * @param <T>       type of extracted property
     * @return {@link Predicate} with create inequality predicate if not null property value
     * otherwise {@code null}
     */
    protected final <T> Predicate createNotEqualsPredicate(String propName, T propValue, Root<?> root, CriteriaBuilder cb) {
        // Delegates with useJoin false, like the equality shortcut.
        return createNotEqualsPredicate(propName, propValue, root, cb, false);
    }

    /**
     * Create inequality {@link Predicate} for non null property value.
     *
     * @param propName  name of {@link CocosBean} property
     * @param propValue value to be filtered, could be a path
     * @param root      root {@link Root}
     * @param cb        {@link CriteriaBuilder}
     * @param useJoin   {@code true} if join should be used
     * @param <T>       type of extracted property
     * @return {@link Predicate} with create inequality predicate if not null property value
     * otherwise {@code null}
     */
    protected final <T> Predicate createNotEqualsPredicate(String propName, T propValue, Root<?> root, CriteriaBuilder cb, boolean useJoin) {
        Predicate predicate = null;
        // A null value skips the filter instead of producing an IS NOT NULL test.
        if (propValue != null) {
            Path<T> path = createPath(propName, root, useJoin);
            predicate = cb.notEqual(path, propValue);
        }
        return predicate;

    }

    /**
     * Create like {@link Predicate} adds wild cards for string property value without join.
     *
     * @param propName  name of {@link CocosBean} property
     * @param propValue value to be filtered, could be a path
     * @param root      root {@link Root}
     * @param cb        {@link CriteriaBuilder}
     * @return {@link Predicate} with create like predicate if not blank property value
     * otherwise {@code null}
     */
    protected final Predicate createLikePredicate(String propName, String propValue, Root<?> root, CriteriaBuilder cb) {
        // Delegates with useJoin false; callers needing a joined path use the five-argument form.
        return createLikePredicate(propName, propValue, root, cb, false);
    }

    /**
     * Create like {@link Predicate} adds wild cards for string property value.
     *
     * @param propName  name of {@link CocosBean} property
     * @param propValue value to be filtered, could be a path
     * @param root      root {@link Root}
     * @param cb        {@link CriteriaBuilder}
     * @param useJoin   {@code true} if join should be used
     * @return {@link Predicate} with create like predicate if not blank property value
     * otherwise {@code null}
     */
    protected final Predicate createLikePredicate(String propName, String propValue, Root<?> root, CriteriaBuilder cb, boolean useJoin) {
        Predicate predicate = null;
        // isNotBlank also rejects whitespace-only input, so a value made only of spaces adds no
        // filter.
        if (StringUtils.isNotBlank(propValue)) {
            Path<String> path = createPath(propName, root, useJoin);
            // Both sides are lowercased to make the match case-insensitive; for input Smi the
            // pattern is %smi%, which matches Smith and ASMIT alike.
            predicate = cb.like(cb.lower(path), LIKE_WILDCARD_CHAR + propValue.toLowerCase() + LIKE_WILDCARD_CHAR);
        }
        return predicate;
    }

    /**
     * Create greater {@link Predicate} for non null property value.
     *
     * @param propName  name of {@link CocosBean} property
     * @param propValue inclusivity aware value to be filtered, could be a path
     * @param root      root {@link Root}
     * @param cb        {@link CriteriaBuilder}
     * @param useJoin   {@code true} if join should be used
     * @param <T>       type of extracted property
     * @return {@link Predicate} with create greater predicate if not null property value
     * otherwise {@code null}
     */
    protected final <T extends Comparable<T>> Predicate createGreaterThanPredicate(String propName, InclusivityAware<T> propValue, Root<?> root,
                                                                                   CriteriaBuilder cb, boolean useJoin) {
        // A null wrapper gives null here; a wrapper whose value is null also ends in null, through
        // the check in the overload below.
        if (propValue != null) {
            return createGreaterThanPredicate(propName, propValue.getValue(), propValue.isInclusive(), root, cb, useJoin);
        } else {
            return null;
        }
    }

    /**
     * Create greater or equals {@link Predicate} for non null property value.
     *
     * @param propName  name of {@link CocosBean} property
     * @param propValue value to be filtered, could be a path
     * @param inclusive {@code true} if value should be included in range
     * @param root      root {@link Root}
     * @param cb        {@link CriteriaBuilder}
     * @param useJoin   {@code true} if join should be used
     * @param <T>       type of extracted property
     * @return {@link Predicate} with create greater predicate if not null property value
     * otherwise {@code null}
     */
    protected final <T extends Comparable<T>> Predicate createGreaterThanPredicate(String propName, T propValue, boolean inclusive, Root<?> root,
                                                                                   CriteriaBuilder cb, boolean useJoin) {
        Predicate predicate = null;
        if (propValue != null) {
            Path<T> path = createPath(propName, root, useJoin);
            // Inclusive selects >=, otherwise strict >; for whole numbers, value 5 inclusive keeps
            // 5 and up while exclusive starts at 6.
            predicate = inclusive
                    ? cb.greaterThanOrEqualTo(path, propValue)
                    : cb.greaterThan(path, propValue);
        }
        return predicate;
    }

    /**
     * Create less predicate for non null property value.
     *
     * @param propName  name of {@link CocosBean} property
     * @param propValue inclusivity aware value to be filtered, could be a path
     * @param root      root {@link Root}
     * @param cb        {@link CriteriaBuilder}
     * @param useJoin   {@code true} if join should be used
     * @param <T>       type of extracted property
     * @return {@link Predicate} with create less predicate if not null property value
     * otherwise {@code null}
     */
    protected final <T extends Comparable<T>> Predicate createLessThanPredicate(String propName, InclusivityAware<T> propValue, Root<?> root,
                                                                                CriteriaBuilder cb, boolean useJoin) {
        // Mirrors the greater-than wrapper overload, unpacking the value and inclusive flag.
        if (propValue != null) {
            return createLessThanPredicate(propName, propValue.getValue(), propValue.isInclusive(), root, cb, useJoin);
        } else {
            return null;
        }
    }

    /**
     * Create less or equals predicate for non null property value.
     *
     * @param propName  name of {@link CocosBean} property
     * @param propValue value to be filtered, could be a path
     * @param inclusive {@code true} if value should be included in range
     * @param root      root {@link Root}
     * @param cb        {@link CriteriaBuilder}
     * @param useJoin   {@code true} if join should be used
     * @param <T>       type of extracted property
     * @return {@link Predicate} with create less predicate if not null property value
     * otherwise {@code null}
     */
    protected final <T extends Comparable<T>> Predicate createLessThanPredicate(String propName, T propValue, boolean inclusive, Root<?> root,
                                                                                CriteriaBuilder cb, boolean useJoin) {
        Predicate predicate = null;
        if (propValue != null) {
            Path<T> path = createPath(propName, root, useJoin);
            // Inclusive selects <=, otherwise strict <, so together with a lower bound a half-open
            // range such as [2, 5) can be expressed.
            predicate = inclusive
                    ? cb.lessThanOrEqualTo(path, propValue)
                    : cb.lessThan(path, propValue);
        }
        return predicate;
    }

    /**
     * Create in predicate for non null property value without join.
     *
     * @param propName  name of {@link CocosBean} property
     * @param propValue value to be filtered, could be a path
     * @param root      root {@link Root}
     * @param cb        {@link CriteriaBuilder}
     * @param <T>       type of extracted property
     * @return {@link Predicate} with create in predicate if not null property value
     * otherwise {@code null}
     */
    protected final <T extends Comparable<T>> Predicate createInPredicate(String propName, Collection<T> propValue, Root<?> root, CriteriaBuilder cb) {
        return createInPredicate(propName, propValue, root, cb, false);
    }

    /**
     * Create in predicate for non null property value.
     *
     * @param propName  name of {@link CocosBean} property
     * @param propValue value to be filtered, could be a path
     * @param root      root {@link Root}
     * @param cb        {@link CriteriaBuilder}
     * @param useJoin   {@code true} if join should be used
     * @param <T>       type of extracted property
     * @return {@link Predicate} with create in predicate if not null property value
     * otherwise {@code null}
     */
    protected final <T extends Comparable<T>> Predicate createInPredicate(String propName, Collection<T> propValue, Root<?> root,
                                                                          CriteriaBuilder cb, boolean useJoin) {
        Predicate predicate = null;
        // An empty collection is treated like null and skipped, so no IN test with zero elements
        // is ever built.
        if (propValue != null && !propValue.isEmpty()) {
            Path<T> path = createPath(propName, root, useJoin);
            // path.in takes the collection's entries as the allowed values, e.g. status IN (A, B)
            // for a two-element set.
            predicate = path.in(propValue);
        }
        return predicate;
    }

    /**
     * Create type value predicate.
     *
     * @param clazz FQN of class name used as a filter.
     * @param root {@link Root}
     * @param cb   {@link CriteriaBuilder}
     * @param <T>  type of extracted property
     * @return {@link Predicate} with create type predicate if class name is set and the class is found
     * otherwise {@code null}
     */
    protected final <T extends Comparable<T>> Predicate createTypePredicate(final String clazz, Root<?> root, CriteriaBuilder cb) {
        // Matches rows whose entity type equals the class loaded by name; the name must be fully
        // qualified and loadable by this class's loader.
        if (clazz != null) {
            try {
                return cb.equal(root.type(), Class.forName(clazz));
            } catch (ClassNotFoundException e) {
                // An unknown class name is logged and yields null, so the filter is dropped with
                // only a warning instead of failing the query.
                LOGGER.warn("Problem creating type filter", e);
            }
        }
        return null;
    }

    /**
     * @return predicates generated from inquiry for {@link BaseInquirySpecification#toPredicate(Root, CriteriaQuery, CriteriaBuilder)} method.
     */
    protected abstract List<Predicate> getPredicates(Root<B> root, CriteriaBuilder cb);

}
