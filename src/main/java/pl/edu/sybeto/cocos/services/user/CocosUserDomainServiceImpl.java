/*
 * Looks up, lists and edits user domains. Methods run in a class-wide transaction, so changeTrust
 * and the update branch of saveOrUpdate change loaded, managed entities and rely on the commit to
 * write them, without calling save.
 */
package pl.edu.sybeto.cocos.services.user;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosUserDomainService;
import pl.edu.sybeto.cocos.services.api.model.CocosUserDomain;
import pl.edu.sybeto.cocos.services.api.utils.filter.UserDomainFilter;
import pl.edu.sybeto.cocos.services.database.repositories.CocosUserDomainRepository;
import pl.edu.sybeto.cocos.services.database.specification.UserDomainFilterSpecification;

@Transactional
@Service
public class CocosUserDomainServiceImpl implements CocosUserDomainService {

    @Autowired
    private CocosUserDomainRepository repository;

    /**
     * Returns the names of domains not marked internal, cached under "fetchAllDomains". Nothing in
     * this class evicts that cache, so edits made here are not seen by later calls while the entry
     * stays cached.
     */
    @Cacheable("fetchAllDomains")
    @Override
    public List<String> fetchAllDomains() {
        return repository.findByInternal(false).stream().map(domain -> domain.getDomainName()).collect(Collectors.toList());
    }

    @Override
    public Page<CocosUserDomain> fetchAll(UserDomainFilter filter, Pageable pageable) {
        UserDomainFilterSpecification specification = new UserDomainFilterSpecification(filter);
        return repository.findAll(specification, pageable);
    }

    @Override
    public CocosUserDomain fetchDomainByUsername(String username) {
        // Uses the text after the first "@" of the username as the domain name to look up.
        return repository.findOneByDomainName(StringUtils.substringAfter(username, "@"));
    }

    @Override
    public CocosUserDomain fetchDomainById(Long id) {
        return repository.findOne(id);
    }

    public CocosUserDomain fetchDomainByName(String domainName) {
        return repository.findOneByDomainName(domainName);
    }

    public boolean isTrusted(String domainName) {
        CocosUserDomain domain = repository.findOneByDomainName(domainName);
        // An unknown domain name counts as not trusted.
        return domain != null && domain.getTrusted();
    }

    public void changeTrust(Long id, boolean trusted) {
        CocosUserDomain domain = repository.findOne(id);
        domain.setTrusted(trusted);
    }

    @Override
    public CocosUserDomain saveOrUpdate(CocosUserDomain domain) {
        // With an id, only the name and trust flag are copied onto the stored entity. In both
        // branches the caller's own object is returned, not the stored one.
        if (domain.getId() != null) {
            CocosUserDomain dbDomain = repository.findOne(domain.getId());
            dbDomain.setDomainName(domain.getDomainName());
            dbDomain.setTrusted(domain.getTrusted());
        } else {
            repository.save(domain);
        }
        return domain;
    }
}
