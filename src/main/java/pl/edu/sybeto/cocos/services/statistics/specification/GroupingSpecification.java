package pl.edu.sybeto.cocos.services.statistics.specification;

import java.util.List;
import java.util.Map;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

import org.springframework.data.jpa.domain.Specification;

/**
 * A specification that can also describe grouping columns and aggregations for a tuple query.
 */
public interface GroupingSpecification<T> extends Specification<T> {

    /**
     * Transform the grouping paths into Criteria API formatted 'paths'.
     */
    Map<Expression<?>, String> buildPaths(Root<T> root, CriteriaBuilder cb);

    /**
     * Transform the paths into select columns and aggregations.
     */
    List<Selection<?>> toSelect(Map<Expression<?>, String> paths, Root<T> root, CriteriaBuilder cb);
}
