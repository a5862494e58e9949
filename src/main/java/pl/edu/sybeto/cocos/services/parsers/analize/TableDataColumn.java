/*
 * Column with its alias, holding the column name as its content.
 */
package pl.edu.sybeto.cocos.services.parsers.analize;

public class TableDataColumn extends Aliasable<String> {

	public TableDataColumn(String alias, String name) {
		super(alias, name);
	}

}
