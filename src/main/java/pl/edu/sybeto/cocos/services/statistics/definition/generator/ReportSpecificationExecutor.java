package pl.edu.sybeto.cocos.services.statistics.definition.generator;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Tuple;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

import pl.edu.sybeto.cocos.services.statistics.specification.GroupingSpecification;

/**
 * Marked so Spring Data does not create a repository bean for this generic interface itself; only
 * the concrete entity interfaces get one.
 */
@NoRepositoryBean
public interface ReportSpecificationExecutor<T, ID extends Serializable> extends JpaSpecificationExecutor<T>, JpaRepository<T, ID> {

    /**
     * Query and group a collection of T.
     *
     * @param specification the grouping specification.
     * @return grouped result tuples.
     */
    List<Tuple> group(GroupingSpecification<T> specification);
}
