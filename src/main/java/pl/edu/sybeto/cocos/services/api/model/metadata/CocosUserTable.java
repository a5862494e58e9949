/*
 * A table a user created with a query, looked up by owner and simulation. This side holds the
 * join column to the creating query, so the table can be deleted while the query stays.
 */
package pl.edu.sybeto.cocos.services.api.model.metadata;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery;

@Entity
public class CocosUserTable extends CocosTableBase {

    private static final long serialVersionUID = 1L;

    @OneToOne
    private CocosUserCreateTableQuery createTableQuery;

    @Column(columnDefinition = "text")
    private String description;

    @ManyToOne
    private CocosUser owner;

    @ManyToOne
    private CocosSimulation simulation;

    public CocosUserCreateTableQuery getCreateTableQuery() {
        return createTableQuery;
    }

    public void setCreateTableQuery(CocosUserCreateTableQuery createTableQuery) {
        this.createTableQuery = createTableQuery;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CocosUser getOwner() {
        return owner;
    }

    public void setOwner(CocosUser owner) {
        this.owner = owner;
    }

    public CocosSimulation getSimulation() {
        return simulation;
    }

    public void setSimulation(CocosSimulation simulation) {
        this.simulation = simulation;
    }
}
