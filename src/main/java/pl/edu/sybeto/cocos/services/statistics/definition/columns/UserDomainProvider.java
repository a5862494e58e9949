/*
 * Builds the domain column's choices from the user domains and converts chosen ids into the names
 * used when filtering on the domain path. Both methods read through CocosUserDomainService,
 * fetching a single page of Integer.MAX_VALUE size.
 */
package pl.edu.sybeto.cocos.services.statistics.definition.columns;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

import pl.edu.sybeto.cocos.services.api.CocosUserDomainService;
import pl.edu.sybeto.cocos.services.api.model.CocosBean;
import pl.edu.sybeto.cocos.services.api.model.CocosUserDomain;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ColumnValuesDataProvider;
import pl.edu.sybeto.cocos.services.api.utils.filter.UserDomainFilter;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

/**
 * Keys are domain ids; transform turns chosen ids into the domain names that the column compares.
 */
public class UserDomainProvider implements ColumnValuesDataProvider<Long, String> {
    @Autowired
    private CocosUserDomainService domainService;

    /**
     * The page is sorted by ascending id, but toMap collects into a HashMap, so that order is not
     * kept in the result.
     */
    public Map<Long, String> fetchData() {
        Pageable pageable = new PageRequest(
            0,
            Integer.MAX_VALUE,
            new Sort(new Sort.Order(Sort.Direction.ASC, "id")));
        Page<CocosUserDomain> domainsPage = domainService.fetchAll(new UserDomainFilter(), pageable);
        return domainsPage.getContent().stream()
            .collect(Collectors.toMap(CocosBean::getId, CocosUserDomain::getDomainName));
    }

    @Override
    @Authenticated
    public Collection<Object> transform(Collection<String> filters) {
        // The filters are ids chosen from fetchData; the column compares domain names.
        Set<Long> ids = filters.stream().map(Long::parseLong).collect(Collectors.toSet());
        // Long.parseLong above throws NumberFormatException on a non-numeric id. setIds returns a
        // broader type, hence the cast. Ids with no domain yield no name: ["3","99"] gives one
        // name if only domain 3 exists, so the list can be shorter than the input.
        return domainService.fetchAll((UserDomainFilter) new UserDomainFilter().setIds(ids), new PageRequest(0, Integer.MAX_VALUE))
            .getContent().stream().map(CocosUserDomain::getDomainName).collect(Collectors.toList());
    }

    public String printableValue(Object obj) {
        return (String) obj;
    }

    @Override
    public String getPath() {
        return "domain";
    }
}
