/*
 * User domains through the real context: save and update, the filtered listing, trust changes and
 * the list of non-internal domain names.
 */
package pl.edu.sybeto.cocos.services.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.model.CocosUserDomain;
import pl.edu.sybeto.cocos.services.api.utils.filter.UserDomainFilter;

public class CocosUserDomainServiceTest extends CocosServicesTestBase {

    @Autowired
    private CocosUserDomainServiceImpl domainService;

    @Test
    public void listsFiltersTrustsAndSaves() {
        CocosUserDomain domain = new CocosUserDomain();
        domain.setDomainName("u1-dom.edu");
        // Saving an object without an id inserts it and returns it with the new id. That id is
        // used for every lookup below.
        Long id = domainService.saveOrUpdate(domain).getId();
        CocosUserDomain internal = new CocosUserDomain();
        internal.setDomainName("u1-internal.edu");
        // This internal domain is stored only to check, at the end, that fetchAllDomains leaves it
        // out.
        internal.setInternal(true);
        domainService.saveOrUpdate(internal);

        UserDomainFilter filter = new UserDomainFilter();
        // The name filter matches partial text, ignoring case: "U1-DOM" matches "u1-dom.edu" but
        // not "u1-internal.edu". Combined with trusted=false, only the new domain matches.
        filter.setDomainName("U1-DOM");
        filter.setTrusted(false);
        assertEquals(Collections.singletonList(id), ids(filter));
        assertFalse(domainService.isTrusted("u1-dom.edu"));
        // Once the domain is trusted, the same trusted=false filter no longer matches it, so the
        // list becomes empty.
        domainService.changeTrust(id, true);
        assertTrue(domainService.isTrusted("u1-dom.edu"));
        assertTrue(ids(filter).isEmpty());

        // Updating with a new object that has only the id and name set replaces the stored fields.
        // The trust set to true above reads back false afterwards.
        CocosUserDomain renamed = new CocosUserDomain();
        renamed.setId(id);
        renamed.setDomainName("u1-dom2.edu");
        domainService.saveOrUpdate(renamed);
        assertEquals("u1-dom2.edu", domainService.fetchDomainById(id).getDomainName());
        assertFalse(domainService.fetchDomainById(id).getTrusted());
        // Lookup by username uses the part after '@': "x@u1-dom2.edu" finds the renamed domain.
        assertEquals(id, domainService.fetchDomainByUsername("x@u1-dom2.edu").getId());
        // An unknown domain name is reported as not trusted rather than failing.
        assertFalse(domainService.isTrusted("u1-unknown.edu"));

        // the seeded fallback domain is listed, internal ones are not
        assertTrue(domainService.fetchAllDomains().contains("other"));
        assertFalse(domainService.fetchAllDomains().contains("u1-internal.edu"));
    }

    private List<Long> ids(UserDomainFilter filter) {
        return domainService.fetchAll(filter, new PageRequest(0, 10)).getContent().stream().map(CocosUserDomain::getId).collect(Collectors.toList());
    }
}
