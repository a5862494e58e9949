/*
 * Aliased table source whose content is the table name.
 */
package pl.edu.sybeto.cocos.services.parsers.analize;

public class TableData extends QueryFetchedData<String> {

	public TableData(String alias, String name) {
		super(alias, name);
	}

}
