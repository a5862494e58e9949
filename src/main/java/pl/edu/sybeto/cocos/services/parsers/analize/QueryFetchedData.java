/*
 * Aliased source of data in a query, with the columns it supplies kept in insertion order.
 * getColumns returns the live list, so callers can change it.
 */
package pl.edu.sybeto.cocos.services.parsers.analize;

import java.util.ArrayList;
import java.util.List;

public class QueryFetchedData<T> extends Aliasable<T> {

	private List<TableDataColumn> columns = new ArrayList<>();

	public QueryFetchedData(String alias, T content) {
		super(alias, content);
	}

	public List<TableDataColumn> getColumns() {
		return columns;
	}

	public void addColumns(List<TableDataColumn> columns) {
		this.columns.addAll(columns);
	}

	public void addColumn(TableDataColumn column) {
		this.columns.add(column);
	}

}
