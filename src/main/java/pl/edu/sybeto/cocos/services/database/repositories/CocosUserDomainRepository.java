/*
 * Spring Data JPA repository for CocosUserDomain, with Specification filtering and lookups by
 * domain name or internal flag.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.CocosUserDomain;

@Repository
public interface CocosUserDomainRepository extends JpaRepository<CocosUserDomain, Long>,
        JpaSpecificationExecutor<CocosUserDomain>
{
    /**
     * Exact domain-name match; null if none, an exception on duplicates.
     */
    CocosUserDomain findOneByDomainName(String domainName);

    /**
     * Domains whose internal flag equals the argument; a null argument becomes an is-null check.
     */
    List<CocosUserDomain> findByInternal(Boolean internal);
}
