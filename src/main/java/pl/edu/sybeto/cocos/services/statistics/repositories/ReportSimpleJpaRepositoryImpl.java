/*
 * Adds the grouped report query to Spring Data's SimpleJpaRepository. group turns a
 * GroupingSpecification into a single Criteria tuple query. The query selects the grouping
 * expressions plus aggregates, filters with the specification's predicate, and groups by those
 * same expressions. It returns one Tuple per distinct combination of grouping values.
 */
package pl.edu.sybeto.cocos.services.statistics.repositories;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

import pl.edu.sybeto.cocos.services.statistics.definition.generator.ReportSpecificationExecutor;
import pl.edu.sybeto.cocos.services.statistics.specification.GroupingSpecification;

public class ReportSimpleJpaRepositoryImpl<T, ID extends Serializable> extends SimpleJpaRepository<T, ID> implements ReportSpecificationExecutor<T, ID> {

	private static final String SELECTION_OUTPUT = "output";

	private final EntityManager em;

	public ReportSimpleJpaRepositoryImpl(Class<T> entityClass, EntityManager em) {
		super(entityClass, em);
		this.em = em;
	}
	
	/**
	 * Matches the (entity information, EntityManager) constructor that Spring Data's JPA factory
	 * looks up by reflection for repository base classes.
	 */
	public ReportSimpleJpaRepositoryImpl(JpaEntityInformation<T,?> entityInformation, EntityManager em) {
		super(entityInformation, em);
		this.em = em;
	}

	@Override
	public List<Tuple> group(GroupingSpecification<T> specification) {	
		final CriteriaBuilder cb = em.getCriteriaBuilder();
		final CriteriaQuery<Tuple> query = cb.createTupleQuery();
		final Root<T> root = query.from(getDomainClass());
		root.alias(SELECTION_OUTPUT);
		
		// The map is built once and reused for select and group by, so both see the same
		// expression objects in the same order. With no request columns the group-by list is
		// empty, and the query returns a single aggregate row.
		final Map<Expression<?>, String> paths = specification.buildPaths(root, cb);
		query.multiselect(specification.toSelect(paths, root, cb));
		query.where(specification.toPredicate(root, query, cb));
		query.groupBy(new ArrayList<Expression<?>>(paths.keySet()));
		
		return em.createQuery(query).getResultList();
	}
	
}
