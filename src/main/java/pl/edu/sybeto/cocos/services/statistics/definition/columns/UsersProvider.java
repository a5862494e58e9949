/*
 * Supplies user choices keyed by id with usernames as labels, and converts chosen ids into
 * usernames because the filtered path is user.username. Both methods load users through
 * CocosUserService in one page of Integer.MAX_VALUE size, sorted by ascending id.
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

import pl.edu.sybeto.cocos.services.api.CocosUserService;
import pl.edu.sybeto.cocos.services.api.model.CocosBean;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ColumnValuesDataProvider;
import pl.edu.sybeto.cocos.services.api.utils.filter.UserFilter;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

public class UsersProvider implements ColumnValuesDataProvider<Long, String> {
    @Autowired
    private CocosUserService userService;

    /**
     * The sort is lost in the map because Collectors.toMap returns a HashMap, which also throws
     * IllegalStateException on a repeated id.
     */
    public Map<Long, String> fetchData() {
        Pageable pageable = new PageRequest(
            0,
            Integer.MAX_VALUE,
            new Sort(new Sort.Order(Sort.Direction.ASC, "id")));
        Page<CocosUser> usersPage = userService.fetchAll(new UserFilter(), pageable);
        return usersPage.getContent().stream()
            .collect(Collectors.toMap(CocosBean::getId, CocosUser::getUsername));
    }

    @Override
    @Authenticated
    public Collection<Object> transform(Collection<String> filters) {
        // Sorting makes the returned usernames follow ascending id, not the order of the input
        // filters.
        Pageable pageable = new PageRequest(
            0,
            Integer.MAX_VALUE,
            new Sort(new Sort.Order(Sort.Direction.ASC, "id")));
        // Non-numeric strings throw NumberFormatException. Duplicates collapse in the set and ids
        // with no user are dropped, so ["5","5","42"] gives at most two usernames.
        Set<Long> ids = filters.stream()
            .map(filter -> Long.parseLong(filter))
            .collect(Collectors.toSet());
        Page<CocosUser> usersPage = userService.fetchAll((UserFilter) new UserFilter().setIds(ids), pageable);

        return usersPage.getContent().stream()
            .map(user -> user.getUsername())
            .collect(Collectors.toList());
    }

    public String printableValue(Object obj) {
        return (String) obj;
    }

    @Override
    public String getPath() {
        return "user.username";
    }
}
