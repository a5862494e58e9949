/*
 * A user's query that creates a table in the user's database from its result.
 */
package pl.edu.sybeto.cocos.services.api.model.query;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToOne;

import pl.edu.sybeto.cocos.services.api.model.metadata.CocosUserTable;

@Entity
@DiscriminatorValue("CocosUserCreateTableQuery")
public class CocosUserCreateTableQuery extends CocosUserQueryBase {

    private static final long serialVersionUID = 1L;

    private String tableName;

    /**
     * The table's side holds the join column.
     */
    @OneToOne(mappedBy = "createTableQuery")
    private CocosUserTable userTable;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public CocosUserTable getUserTable() {
        return userTable;
    }

    public void setUserTable(CocosUserTable userTable) {
        this.userTable = userTable;
    }
}
