/*
 * One report column: the name a request uses and the provider that maps it.
 */
package pl.edu.sybeto.cocos.services.api.model.statistics.definition;

public class ReportColumnDefinition {

    private String name;

    private ColumnValuesDataProvider<?, ?> dataProvider;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ColumnValuesDataProvider<?, ?> getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(ColumnValuesDataProvider<?, ?> dataProvider) {
        this.dataProvider = dataProvider;
    }
}
