/*
 * Common part of catalogue tables and users' own tables: name and columns (sorted by name, read
 * eagerly since callers use them outside transactions). One table, DTYPE = simple class name, so
 * a column can belong to either kind while the catalogue's repository sees only CocosTable rows.
 */
package pl.edu.sybeto.cocos.services.api.model.metadata;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.SortNatural;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class CocosTableBase extends CocosBean {

    private static final long serialVersionUID = 1L;

    private String name;

    @OneToMany(mappedBy = "table", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @SortNatural
    private SortedSet<CocosColumn> columns = new TreeSet<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SortedSet<CocosColumn> getColumns() {
        return columns;
    }

    public void setColumns(SortedSet<CocosColumn> columns) {
        this.columns = columns;
    }
}
