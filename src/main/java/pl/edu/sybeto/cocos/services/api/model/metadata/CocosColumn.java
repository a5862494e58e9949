/*
 * A column of a catalogue or user table; ordered by name.
 */
package pl.edu.sybeto.cocos.services.api.model.metadata;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import org.apache.commons.lang3.StringUtils;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;

/**
 * Column of a catalogue or user table. compareTo orders it by name inside the table's sorted
 * column set.
 */
@Entity
public class CocosColumn extends CocosBean implements Comparable<CocosColumn> {

    private static final long serialVersionUID = 1L;

    /**
     * Owning side of the table's columns set, so this field, not the set, decides which table the
     * column belongs to.
     */
    @ManyToOne
    private CocosTableBase table;

    private String name;

    /**
     * Stored by constant name; CocosColumnType.fromDatabase maps unknown database types to OTHER.
     */
    @Enumerated(EnumType.STRING)
    private CocosColumnType columnType;

    @Column(columnDefinition = "text")
    private String description;

    @Override
    public int compareTo(CocosColumn o) {
        // StringUtils.compare puts a null name before any other. Two columns with equal names
        // compare as 0, so the table's TreeSet keeps only one of them.
        return StringUtils.compare(name, o.name);
    }

    public CocosTableBase getTable() {
        return table;
    }

    public void setTable(CocosTableBase table) {
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CocosColumnType getColumnType() {
        return columnType;
    }

    public void setColumnType(CocosColumnType columnType) {
        this.columnType = columnType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
