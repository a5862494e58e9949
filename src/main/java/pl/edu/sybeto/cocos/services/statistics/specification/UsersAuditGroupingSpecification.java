/*
 * Defines the USERS report over audit entries. Request columns map to the user's domain name, the
 * user's authority, or a path supplied by the report definition. Rows are filtered by entryDate,
 * and each group counts login and HTTP entries separately.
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
import pl.edu.sybeto.cocos.services.api.model.audit.CocosUserAuditEntryBase;
import pl.edu.sybeto.cocos.services.api.model.audit.CocosUserHttpAuditEntry;
import pl.edu.sybeto.cocos.services.api.model.audit.CocosUserLoginAuditEntry;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ReportColumnDefinition;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ReportDefinition;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.ReportRequestColumn;

public class UsersAuditGroupingSpecification extends BaseGroupingSpecification<CocosUserAuditEntryBase> {

    public UsersAuditGroupingSpecification(CocosReportRequest request, ReportDefinition definition) {
        super(request, definition);
    }

    @Override
    protected Expression<?> mapColumn(Root<CocosUserAuditEntryBase> root, ReportRequestColumn column) {
        // There is no fixed case for type here, so a column named type is resolved through the
        // report definition like any other name.
        switch (column.getName()) {
        case "domain":
            return createPath("user.domain.domainName", root, true);
        case "userRole":
            return createPath("user.authorities.authority", root, true);
        default:
            // The first definition column with a matching name supplies the attribute path; if
            // none matches, the name is reported in a CocosStatisticsConfigurationException.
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
    protected Expression<Date> dateExpression(Root<CocosUserAuditEntryBase> root) {
        // Both the request's start and end bounds are compared against this attribute.
        return createPath("entryDate", root, false);
    }

    @Override
    protected List<Selection<?>> getAggregations(Map<Expression<?>, String> paths, Root<CocosUserAuditEntryBase> root,
            CriteriaBuilder cb) {
        // COUNT skips nulls, and each CASE yields 1 only for its subclass and null otherwise. A
        // group with three login entries and two HTTP entries therefore gives login 3 and http 2,
        // and entries of any other subclass add to neither.
        return Arrays.asList(
                cb.count(cb.selectCase().when(cb.equal(root.type(), CocosUserLoginAuditEntry.class), 1)
                        .otherwise(cb.nullLiteral(Long.class))).alias("login"),
                cb.count(cb.selectCase().when(cb.equal(root.type(), CocosUserHttpAuditEntry.class), 1)
                        .otherwise(cb.nullLiteral(Long.class))).alias("http")

        );
    }

}
