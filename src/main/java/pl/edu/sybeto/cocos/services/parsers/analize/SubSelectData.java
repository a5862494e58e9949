/*
 * Aliased sub-select whose content is the list of sources it reads from. getSelections and
 * addSelection work on that same list.
 */
package pl.edu.sybeto.cocos.services.parsers.analize;

import java.util.ArrayList;
import java.util.List;

public class SubSelectData extends QueryFetchedData<List<QueryFetchedData<?>>> {

	public SubSelectData(String alias) {
		super(alias, new ArrayList<QueryFetchedData<?>>());
	}

	public List<QueryFetchedData<?>> getSelections() {
		return getContent();
	}

	public void addSelection(QueryFetchedData<?> selection) {
		getContent().add(selection);
	}
}
