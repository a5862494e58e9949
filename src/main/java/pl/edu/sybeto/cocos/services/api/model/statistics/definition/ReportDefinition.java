/*
 * The columns a report type offers, each with the provider of its filter values and path.
 */
package pl.edu.sybeto.cocos.services.api.model.statistics.definition;

import java.util.List;

public class ReportDefinition {

    private List<ReportColumnDefinition> columns;

    public List<ReportColumnDefinition> getColumns() {
        return columns;
    }

    public void setColumns(List<ReportColumnDefinition> columns) {
        this.columns = columns;
    }
}
