package pl.edu.sybeto.cocos.services.query.converters;

import java.util.Iterator;
import java.util.List;

import pl.edu.sybeto.cocos.services.query.converters.model.ColumnMetadata;

/**
 * Supplies rows to a converter. The metadata gives column order and types, and each iterated row
 * holds its values as strings in that same order.
 */
public interface CocosResultProvider {

    /**
     * @return List of metadata information about each column
     */
    List<ColumnMetadata> getMetadata();

    /**
     * @return data iterator for given query result
     */
    Iterator<List<String>> getDataIterator();
}
