/*
 * All of one Impala statement's result in memory: column headers "name (type)" and the rows as
 * lists of cell strings.
 */
package pl.edu.sybeto.cocos.services.database.impala;

import java.util.List;

public class ImpalaExecutionResult {

    private List<String> columns;

    private List<List<String>> rows;

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public List<List<String>> getRows() {
        return rows;
    }

    public void setRows(List<List<String>> rows) {
        this.rows = rows;
    }
}
