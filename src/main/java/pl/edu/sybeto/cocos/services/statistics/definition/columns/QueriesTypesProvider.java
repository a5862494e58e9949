/*
 * Offers the query classes as choices for a type column. The user picks simple class names, and
 * transform passes the matching Class objects to the filter on the type path. printableValue turns
 * a Class back into its simple name.
 */
package pl.edu.sybeto.cocos.services.statistics.definition.columns;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import pl.edu.sybeto.cocos.services.api.model.query.CocosAnonymousQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserStreamingQuery;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ColumnValuesDataProvider;

public class QueriesTypesProvider implements ColumnValuesDataProvider<String, String> {
    /**
     * ImmutableMap rejects duplicate keys when it is built, so two listed classes with the same
     * simple name would make construction fail.
     */
    private final Map<String, Class<?>> queriesTypes =
        ImmutableMap.<String, Class<?>>builder()
            .put(CocosAnonymousQuery.class.getSimpleName(), CocosAnonymousQuery.class)
            .put(CocosUserQuery.class.getSimpleName(), CocosUserQuery.class)
            .put(CocosUserCreateTableQuery.class.getSimpleName(), CocosUserCreateTableQuery.class)
            .put(CocosUserFileQuery.class.getSimpleName(), CocosUserFileQuery.class)
            .put(CocosUserStreamingQuery.class.getSimpleName(), CocosUserStreamingQuery.class)
            .build();

    /**
     * Collectors.toMap builds a HashMap, so the builder's insertion order is not kept.
     */
    public Map<String, String> fetchData() {
        return queriesTypes.keySet().stream()
            .collect(Collectors.toMap(x -> x, x -> x));
    }

    @Override
    public Collection<Object> transform(Collection<String> filters) {
        // "CocosUserQuery" maps to CocosUserQuery.class; an unknown name maps to null through
        // Map.get instead of throwing.
        return filters.stream()
            .map(filter -> queriesTypes.get(filter))
            .collect(Collectors.toList());
    }

    public String printableValue(Object obj) {
        return ((Class) obj).getSimpleName();
    }

    @Override
    public String getPath() {
        return "type";
    }
}
