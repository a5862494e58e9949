/*
 * Base of the report generators: a report type, the definition of its columns (set by the Spring
 * configuration) and the conversion of grouped tuples into a result whose rows are stored as JSON,
 * one object per tuple keyed by the selection aliases, values printed by the column providers.
 */
package pl.edu.sybeto.cocos.services.api.model.statistics;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Tuple;
import javax.persistence.TupleElement;

import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ReportColumnDefinition;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ReportDefinition;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;
import pl.edu.sybeto.cocos.services.api.model.statistics.result.CocosReportResult;

public abstract class ReportGenerator {

    protected ReportDefinition definition;

    public abstract ReportType getReportType();

    public abstract CocosReportResult generate(CocosReportRequest request);

    protected CocosReportResult processResults(CocosReportRequest request, List<Tuple> results) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Tuple tuple : results) {
            Map<String, String> row = new LinkedHashMap<>();
            for (TupleElement<?> element : tuple.getElements()) {
                row.put(element.getAlias(), printableValue(element.getAlias(), tuple.get(element)));
            }
            rows.add(row);
        }
        CocosReportResult result = new CocosReportResult();
        result.setRows(new Gson().toJson(rows));
        return result;
    }

    private String printableValue(String name, Object value) {
        if (value == null) {
            return null;
        }
        for (ReportColumnDefinition column : definition.getColumns()) {
            if (column.getName().equals(name)) {
                return column.getDataProvider().printableValue(value);
            }
        }
        return value.toString();
    }

    public ReportDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(ReportDefinition definition) {
        this.definition = definition;
    }
}
