/*
 * User e-mail domains.
 */
package pl.edu.sybeto.cocos.services.api;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import pl.edu.sybeto.cocos.services.api.model.CocosUserDomain;
import pl.edu.sybeto.cocos.services.api.utils.filter.UserDomainFilter;

/**
 * fetchAllDomains returns only domain names as Strings, while the other methods work with
 * CocosUserDomain entities; the services' cache manager has a cache of the same name.
 */
public interface CocosUserDomainService {

    List<String> fetchAllDomains();

    Page<CocosUserDomain> fetchAll(UserDomainFilter filter, Pageable pageable);

    CocosUserDomain fetchDomainByUsername(String username);

    CocosUserDomain fetchDomainById(Long id);

    CocosUserDomain saveOrUpdate(CocosUserDomain domain);
}
