/*
 * Builds the aggregate columns of a per-group user quota report from JPA criteria. Each requested
 * column name becomes a path on the user. The same name is mapped again with a "user." prefix
 * inside two subqueries, one over file queries and one over create-table queries, so each subquery
 * counts only the rows of users that fall in the outer group. Used space is summed from executed
 * file queries and reported in megabytes, next to the summed quota, a percentage, the remainder
 * and a count of executed create-table queries. Date ranges are not supported and raise a
 * configuration exception.
 */
package pl.edu.sybeto.cocos.services.statistics.specification;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;
import javax.persistence.criteria.Subquery;

import pl.edu.sybeto.cocos.services.api.exceptions.CocosStatisticsConfigurationException;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQueryBase;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ReportColumnDefinition;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ReportDefinition;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.ReportRequestColumn;

public class UsersQuotesUsageGroupingSpecification extends BaseGroupingSpecification<CocosUser> {


    public UsersQuotesUsageGroupingSpecification(final CocosReportRequest request, final ReportDefinition definition) {
        super(request, definition);
    }

    @Override
    protected Expression<?> mapColumn(final Root<CocosUser> root, final ReportRequestColumn column) {
        return mapColumn(root, column.getName(), "");
    }

    /**
     * Resolves a report column name to a path under root, with fieldPrefix put in front of every
     * path. This lets the same names work from the user itself ("") or from a query entity that
     * points to its user ("user."). The names "domain" and "userRole" are matched before the
     * definition's columns. Otherwise the first definition column with that name supplies the
     * path, and an unknown name throws with the name as its message.
     */
    private Expression<?> mapColumn(final Root<?> root, final String columnName, String fieldPrefix) {
        switch (columnName) {
        case "domain":
            return createPath(fieldPrefix + "domain.domainName", root, true);
        case "userRole":
            return createPath(fieldPrefix + "authorities.authority", root, true);
        default:
            for (ReportColumnDefinition defCol : definition.getColumns()) {
                if (defCol.getName().equals(columnName)) {
                    return createPath(fieldPrefix + defCol.getDataProvider().getPath(), root, true);
                }
            }
            throw new CocosStatisticsConfigurationException(columnName);
        }
    }

    @Override
    protected Expression<Date> dateExpression(Root<CocosUser> root) {
        // Any request for a date expression fails with a configuration exception, so this report
        // cannot be restricted by date.
        throw new CocosStatisticsConfigurationException("dateExpression unapplicable");
    }

    @Override
    protected List<Selection<?>> getAggregations(Map<Expression<?>, String> paths, Root<CocosUser> root, CriteriaBuilder cb) {
        // Sums the bytes, then converts to megabytes, e.g. 3145728 bytes / 1048576 = 3 MB. The
        // long literal keeps the divisor out of int arithmetic. A group without files sums to 0, not NULL.
        Function<Expression<Number>, Expression<Number>> getInMb = x -> cb.quot(x, 1024 * 1024L);
        Function<Expression<Number>, Expression<Number>> sum = x -> cb.coalesce(cb.sum(x), 0);

        // A plain sum over the grouped users' quotas; unlike usedQuota it has no coalesce and no
        // unit conversion.
        Expression<Number> filesystemQuota = cb.sum(createPath("filesystemQuota", root, false));
        Expression<Number> usedQuota = createAggregableSubQuery(paths, cb, Number.class, CocosUserFileQuery.class, sum.andThen(getInMb),
                "fileSize").getSelection();

        // The percentage multiplies before dividing, e.g. 30 used of a 120 quota gives 30 * 100 /
        // 120 = 25, and the remainder is 120 - 30 = 90.
        return Arrays.asList(filesystemQuota.alias("filesystemQuota"), usedQuota.alias("usedQuota"),
                cb.quot(cb.prod(usedQuota, 100), filesystemQuota).alias("percentageQuotaUse"), cb.diff(filesystemQuota, usedQuota)
                        .alias("remainingQuota"),
                createAggregableSubQuery(paths, cb, Long.class, CocosUserCreateTableQuery.class, cb::count, "id").getSelection()
                        .alias("tables"));
    }

    private <T, F extends CocosUserQueryBase> Subquery<T> createAggregableSubQuery(Map<Expression<?>, String> paths, CriteriaBuilder cb,
            Class<T> returnType, Class<F> fromClass, Function<Expression<T>, Expression<T>> func, String fieldPath) {
        // The subquery is taken from a fresh criteria query; it is tied to the outer rows only by
        // the equality predicates built below.
        Subquery<T> subQuery = cb.createQuery().subquery(returnType);
        Root<F> subFrom = subQuery.from(fromClass);
        subQuery.select(func.apply(subFrom.get(fieldPath)));
        // Each map entry pairs a grouping expression of the outer query with its column name. The
        // name is remapped under "user." on the subquery root and must equal the outer value.
        List<Predicate> subFromConditions = paths.entrySet().stream()
                .map(path -> cb.equal(path.getKey(), mapColumn(subFrom, path.getValue(), "user."))).collect(Collectors.toList());
        // Only queries with status EXECUTED count toward used space and the tables total.
        subFromConditions.add(cb.equal(createPath("status", subFrom, false), CocosQueryStatus.EXECUTED));
        subQuery.where(subFromConditions.toArray(new Predicate[subFromConditions.size()]));
        return subQuery;
    }

}
