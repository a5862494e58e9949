/*
 * Lets Spring Data build repositories whose implementation is ReportSimpleJpaRepositoryImpl, so
 * interfaces extending ReportSpecificationExecutor get a working group method. The bean creates a
 * ReportRepositoryFactory. That factory names the implementation class and constructs one for each
 * repository's domain type with the shared EntityManager.
 */
package pl.edu.sybeto.cocos.services.statistics.repositories;

import java.io.Serializable;

import javax.persistence.EntityManager;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactoryBean;
import org.springframework.data.repository.core.RepositoryInformation;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;

/**
 * Type parameters are declared as T, ID, R but are passed to the superclass in its own order: R,
 * T, ID.
 */
public class ReportRepositoryFactoryBean<T, ID extends Serializable, R extends JpaRepository<T, ID>> extends JpaRepositoryFactoryBean<R, T, ID> {

    public ReportRepositoryFactoryBean(Class<? extends R> repositoryInterface) {
        super(repositoryInterface);
    }

    @Override
    protected RepositoryFactorySupport createRepositoryFactory(EntityManager em) {
        return new ReportRepositoryFactory<T, ID>(em);
    }

    private static class ReportRepositoryFactory<T, ID extends Serializable> extends JpaRepositoryFactory {

        /**
         * Kept locally because getTargetRepository needs the EntityManager to construct each
         * repository instance.
         */
        private final EntityManager em;

        public ReportRepositoryFactory(EntityManager em) {
            super(em);
            this.em = em;
        }

        protected Object getTargetRepository(RepositoryInformation information) {
            // The domain type comes from the repository interface's metadata, e.g. CocosUser for
            // UsersQuotesUsageReportSimpleJpaRepository; the cast is unchecked.
            return new ReportSimpleJpaRepositoryImpl<T, ID>((Class<T>) information.getDomainType(), em);
        }

        protected Class<?> getRepositoryBaseClass(RepositoryMetadata metadata) {
            return ReportSimpleJpaRepositoryImpl.class;
        }
    }
}
