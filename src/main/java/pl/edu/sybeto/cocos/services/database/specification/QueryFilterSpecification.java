/*
 * Maps a query filter to criteria over a query entity type T: substring matches on text fields,
 * exact matches on file type, user, session and simulation, a status set, an optional
 * entity-subtype restriction, and ranges on add date, execution time and file size. Execution time
 * and file size bounds are converted from seconds and megabytes before comparison, and distinct is
 * turned off.
 */
package pl.edu.sybeto.cocos.services.database.specification;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import pl.edu.sybeto.cocos.services.api.model.query.CocosAnonymousQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQueryBase;
import pl.edu.sybeto.cocos.services.api.utils.filter.QueryFilter;

/**
 * Specification for {@link CocosQuery} objects.
 * @param <T> given query type
 */
public class QueryFilterSpecification<T extends CocosQuery> extends BaseInquirySpecification<T, QueryFilter> {

    /**
     * See {@link BaseInquirySpecification#BaseInquirySpecification(BaseInquiry)}.
     * @param filter given filter
     */
    public QueryFilterSpecification(QueryFilter filter) {
        super(filter);
    }

    @Override
    protected void modifyQuery(CriteriaQuery<?> query) {
        query.distinct(false);
    }

    @Override
    protected List<Predicate> getPredicates(Root<T> root, CriteriaBuilder cb) {
        List<Predicate> predicates = new ArrayList<>();

        predicates.add(createLikePredicate("query", inquiry.getQuery(), root, cb));
        predicates.add(createLikePredicate("description", inquiry.getDescription(), root, cb));
        predicates.add(createLikePredicate("tableName", inquiry.getTableName(), root, cb));
        predicates.add(createLikePredicate("fileName", inquiry.getFileName(), root, cb));
        // Exact match rather than like, so the file type must equal the stored value.
        predicates.add(createEqualsPredicate("fileType", inquiry.getFileType(), root, cb));

        predicates.add(createInPredicate("status", inquiry.getStatus(), root, cb));

        // The single segment user makes useJoin have no effect, so the user attribute is compared
        // directly with the ID. Only subclasses hold user and sessionId, so a CocosQuery root (type
        // ALL) is treated as the subclass holding each.
        boolean anyType = root.getJavaType() == CocosQuery.class;
        predicates.add(createEqualsPredicate("user", inquiry.getUserId(), anyType ? cb.treat((Root) root, CocosUserQueryBase.class) : root, cb, true));
        predicates.add(createEqualsPredicate("sessionId", inquiry.getSessionId(), anyType ? cb.treat((Root) root, CocosAnonymousQuery.class) : root, cb));

        // The type name is loaded with Class.forName; an unknown name is logged and ignored rather
        // than failing the query.
        predicates.add(createTypePredicate(inquiry.getType(), root, cb));
        // Inner-joins simulation and compares its businessId, so when this is set, a query without
        // a simulation cannot match.
        predicates.add(createEqualsPredicate("simulation.businessId", inquiry.getSimulationBusinessId(), root, cb, true));

        if (inquiry.getQueryAddDate() != null) {
            predicates.add(createGreaterThanPredicate("queryAddDate", inquiry.getQueryAddDate().getGreaterThan(), root, cb, false));
            predicates.add(createLessThanPredicate("queryAddDate", inquiry.getQueryAddDate().getLessThan(), root, cb, false));
        }

        if (inquiry.getExecutionTime() != null) {
            // Bounds arrive in seconds and are multiplied by 1000, so greaterThan 2 becomes a
            // comparison with 2000; the executions collection is inner-joined to reach
            // executionTime.
            predicates.add(createGreaterThanPredicate("executions.executionTime", SpecificationUtils.sToMsTransformer(inquiry.getExecutionTime().
                    getGreaterThan()), root, cb, true));
            predicates.add(createLessThanPredicate("executions.executionTime", SpecificationUtils.sToMsTransformer(inquiry.getExecutionTime().
                    getLessThan()), root, cb, true));
        }

        if (inquiry.getFileSize() != null) {
            // Megabytes are multiplied by 1048576, so lessThan 5 inclusive becomes fileSize <=
            // 5242880.
            predicates.add(createGreaterThanPredicate("fileSize", SpecificationUtils.megabytesToBytesTransformer(inquiry.getFileSize().
                    getGreaterThan()), root, cb, false));
            predicates.add(createLessThanPredicate("fileSize", SpecificationUtils.megabytesToBytesTransformer(inquiry.getFileSize()
                    .getLessThan()), root, cb, false));
        }

        return predicates;
    }
}
