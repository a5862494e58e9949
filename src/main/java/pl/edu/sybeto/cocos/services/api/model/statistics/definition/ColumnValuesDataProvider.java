/*
 * Supplies a report column's filter choices, turns chosen filters into values compared at the
 * column's entity path, and prints grouped values.
 */
package pl.edu.sybeto.cocos.services.api.model.statistics.definition;

import java.util.Collection;
import java.util.Map;

public interface ColumnValuesDataProvider<K, V> {

    Map<K, V> fetchData();

    Collection<Object> transform(Collection<String> filters);

    String printableValue(Object obj);

    String getPath();
}
