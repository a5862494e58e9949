/*
 * Defines the QUERIES report over CocosUserQueryBase. Request columns map to the entity subtype,
 * the user's domain name, the user's authority, or a path named by the report definition. Rows are
 * filtered by queryAddDate, and each group reports a row count and the average execution time.
 */
package pl.edu.sybeto.cocos.services.statistics.specification;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

import pl.edu.sybeto.cocos.services.api.exceptions.CocosStatisticsConfigurationException;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQueryBase;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ReportColumnDefinition;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ReportDefinition;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.ReportRequestColumn;

public class QueriesGroupingSpecification extends BaseGroupingSpecification<CocosUserQueryBase> {

    public QueriesGroupingSpecification(CocosReportRequest request, ReportDefinition definition) {
        super(request, definition);
    }

    @Override
    protected Expression<?> mapColumn(Root<CocosUserQueryBase> root, ReportRequestColumn column) {
        switch (column.getName()) {
        case "type":
            // Groups or filters by the concrete entity subclass rather than by a stored attribute.
            return root.type();
        case "domain":
            return createPath("user.domain.domainName", root, true);
        case "userRole":
            return createPath("user.authorities.authority", root, true);
        default:
            // Any other name needs a matching definition column whose data provider gives the
            // attribute path; an unknown name throws with that name.
            for (ReportColumnDefinition defCol : definition.getColumns()) {
                if (defCol.getName().equals(column.getName())) { // TODO:
                                                                 // column enum
                                                                 // type instead
                                                                 // of String
                    return createPath(defCol.getDataProvider().getPath(), root, true);
                }
            }
            throw new CocosStatisticsConfigurationException(column.getName());
        }
    }

    @Override
    protected Expression<Date> dateExpression(Root<CocosUserQueryBase> root) {
        return createPath("queryAddDate", root, false);
    }

    @Override
    protected List<Selection<?>> getAggregations(Map<Expression<?>, String> paths, Root<CocosUserQueryBase> root,
            CriteriaBuilder cb) {
        // The tuple fields after the grouping columns are count and avgTime; e.g. grouping by
        // domain alone gives domain, count, avgTime for each domain.
        return Arrays.asList(cb.count(root).alias("count"),
                cb.avg(createPath("executions.executionTime", root, true)).alias("avgTime"));
    }
}
