/*
 * The catalogue's tables and functions, as one value.
 */
package pl.edu.sybeto.cocos.services.api.model.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * Holds the catalogue's tables and functions together as one serializable value.
 */
public class CocosMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<CocosTable> tables;

    private final List<CocosFunction> functions;

    /**
     * Keeps the given lists as they are, without copying them, and the getters return those same
     * lists. Each list must be serializable for the whole value to serialize.
     */
    public CocosMetadata(List<CocosTable> tables, List<CocosFunction> functions) {
        this.tables = tables;
        this.functions = functions;
    }

    public List<CocosTable> getTables() {
        return tables;
    }

    public List<CocosFunction> getFunctions() {
        return functions;
    }
}
