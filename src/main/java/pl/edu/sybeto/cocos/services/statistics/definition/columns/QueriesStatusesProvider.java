/*
 * Supplies the choices for a query execution status column, offering only SUCCESS and FAILURE. It
 * turns chosen names back into enum constants, which are compared against the executions.status
 * path.
 */
package pl.edu.sybeto.cocos.services.statistics.definition.columns;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecutionStatus;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ColumnValuesDataProvider;

public class QueriesStatusesProvider implements ColumnValuesDataProvider<String, String> {
    private final List<String> statuses =
        ImmutableList.<String>builder()
            .add(CocosQueryExecutionStatus.SUCCESS.name())
            .add(CocosQueryExecutionStatus.FAILURE.name())
            .build();

    /**
     * The key and the label are both the enum name, so "SUCCESS" maps to "SUCCESS".
     */
    public Map<String, String> fetchData() {
        return statuses.stream()
            .collect(Collectors.toMap(x -> x, x -> x));
    }

    /**
     * "FAILURE" becomes CocosQueryExecutionStatus.FAILURE; a name that is not a constant makes
     * valueOf throw IllegalArgumentException.
     */
    @Override
    public Collection<Object> transform(Collection<String> filters) {
        return filters.stream()
            .map(filter -> CocosQueryExecutionStatus.valueOf(filter))
            .collect(Collectors.toList());
    }

    public String printableValue(Object obj) {
        return obj.toString();
    }

    @Override
    public String getPath() {
        return "executions.status";
    }


}
