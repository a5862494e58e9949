/*
 * A result column for the converters: its name and type; prints as the name.
 */
package pl.edu.sybeto.cocos.services.query.converters.model;

public class ColumnMetadata {

    private final String name;

    private final ColumnType type;

    public ColumnMetadata(String name, ColumnType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public ColumnType getType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
