/*
 * Offers the roles from CocosRole.getUserRoles as choices for the userRole column, mapping each
 * name to itself, and turns chosen names back into CocosRole constants.
 */
package pl.edu.sybeto.cocos.services.statistics.definition.columns;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ColumnValuesDataProvider;

public class UserRoleProvider implements ColumnValuesDataProvider<String, String> {
    public Map<String, String> fetchData() {
        return CocosRole.getUserRoles().stream()
            .collect(Collectors.toMap(x -> x.name(), x -> x.name()));
    }

    @Override
    public Collection<Object> transform(Collection<String> filters) {
        // Each name must match a CocosRole constant exactly, or valueOf throws
        // IllegalArgumentException; names outside getUserRoles still convert.
        return filters.stream()
            .map(filter -> CocosRole.valueOf(filter))
            .collect(Collectors.toList());
    }

    public String printableValue(Object obj) {
        return obj.toString();
    }

    @Override
    public String getPath() {
        return "userRole";
    }
}
