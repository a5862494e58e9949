/*
 * A stored result record of a query, looked up and removed by its query.
 */
package pl.edu.sybeto.cocos.services.api.model.query;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;

@Entity
public class CocosQueryResult extends CocosBean {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    private CocosQuery query;

    public CocosQuery getQuery() {
        return query;
    }

    public void setQuery(CocosQuery query) {
        this.query = query;
    }
}
