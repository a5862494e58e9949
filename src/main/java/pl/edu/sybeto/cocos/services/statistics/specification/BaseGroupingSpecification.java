/*
 * Turns a report request into the parts of a grouped Criteria query. Subclasses say how a column
 * name maps to an entity expression, which date to filter on, and which aggregates to compute.
 * buildPaths yields the grouping expressions in request order, and toSelect aliases them with the
 * column names and appends the aggregates. toPredicate ANDs the column filters with the date
 * range. The request and definition are fixed at construction and read by every step.
 */
package pl.edu.sybeto.cocos.services.statistics.specification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

import org.apache.commons.collections.CollectionUtils;

import pl.edu.sybeto.cocos.services.api.exceptions.CocosStatisticsConfigurationException;
import pl.edu.sybeto.cocos.services.api.model.CocosBean;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ReportColumnDefinition;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ReportDefinition;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.ReportRequestColumn;
import pl.edu.sybeto.cocos.services.database.specification.BaseSpecification;

public abstract class BaseGroupingSpecification<T extends CocosBean> extends BaseSpecification<T>
        implements GroupingSpecification<T> {

    protected final CocosReportRequest request;

    protected final ReportDefinition definition;

    public BaseGroupingSpecification(CocosReportRequest request, ReportDefinition definition) {
        this.request = request;
        this.definition = definition;
    }

    /**
     * Aggregates placed after the grouping columns in each tuple; their aliases name the extra
     * result fields.
     */
    protected abstract List<Selection<?>> getAggregations(Map<Expression<?>, String> paths, Root<T> root,
            CriteriaBuilder cb);

    /**
     * Maps a request column to the expression used both for grouping and for that column's IN
     * filter.
     */
    protected abstract Expression<?> mapColumn(Root<T> root, ReportRequestColumn column);

    protected abstract Expression<Date> dateExpression(Root<T> root);

    @Override
    protected List<Predicate> getPredicates(Root<T> root, CriteriaBuilder cb) {
        // Each column with at least one filter value adds an IN predicate on its mapped
        // expression, so filtered columns are ANDed together while values within one column are
        // alternatives.
        List<Predicate> predicates = new ArrayList<>();
        // TODO: add support of OR predicates
        request.getColumns().stream()
            .filter(col -> CollectionUtils.isNotEmpty(col.getFilters()))
            .forEach(col -> predicates.add(mapColumn(root, col).in(transformFilters(col))));
        // Start is inclusive and end exclusive: an entry dated exactly at startDate is kept, one
        // exactly at endDate is dropped, and either bound may be absent.
        if (request.getStartDate() != null) {
            predicates.add(cb.greaterThanOrEqualTo(dateExpression(root), request.getStartDate()));
        }
        if (request.getEndDate() != null) {
            predicates.add(cb.lessThan(dateExpression(root), request.getEndDate()));
        }
        return predicates;
    }

    private Collection<Object> transformFilters(ReportRequestColumn column) {
        // The first definition column with the same name supplies the data provider that converts
        // the raw filter values; with no match this throws with the column name. Columns that
        // mapColumn handles by a fixed case still need a definition entry once they carry filters.
        for (ReportColumnDefinition defCol : definition.getColumns()) {
            if (defCol.getName().equals(column.getName())) { // TODO: column enum type instead of String
                return defCol.getDataProvider().transform(column.getFilters());
            }
        }
        throw new CocosStatisticsConfigurationException(column.getName());
    }

    @Override
    public List<Selection<?>> toSelect(Map<Expression<?>, String> paths, Root<T> root, CriteriaBuilder cb) {
        List<Selection<?>> selection = new ArrayList<>();
        // Grouping expressions come first in map order, each aliased with its column name; e.g.
        // columns domain and type give tuple fields domain, type, then the aggregates.
        selection.addAll(paths.entrySet().stream().map(en -> en.getKey().alias(en.getValue()))
                .collect(Collectors.toList()));
        selection.addAll(getAggregations(paths, root, cb));
        return selection;
    }

    /*
     * This LinkedHashMap determines the order of grouping
     */
    @Override
    public Map<Expression<?>, String> buildPaths(Root<T> root, CriteriaBuilder cb) {

        // LinkedHashMap keeps request order; if an expression equal to an existing key is put
        // again, the entry keeps its first position and takes the later name.
        Map<Expression<?>, String> output = new LinkedHashMap<>();
        for (ReportRequestColumn column : request.getColumns()) {
            output.put(mapColumn(root, column), column.getName());
        }
        return output;
    }

    @Override
    public Predicate toPredicate(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
        List<Predicate> predicates = getPredicates(root, cb);
        // Null predicates are dropped; if none remain, cb.and() with no arguments is an
        // always-true conjunction, so every row matches.
        predicates = predicates.stream().filter(p -> p != null).collect(Collectors.toList());
        if (predicates.isEmpty()) {
            // allow empty predicate
            return cb.and();
        } else {
            // concatenate predicates
            return cb.and(predicates.toArray(new Predicate[predicates.size()]));
        }
    }
}
