/*
 * The column headers of an execution's result, each "name (type)".
 */
package pl.edu.sybeto.cocos.services.api.model.query;

import javax.persistence.Entity;
import javax.persistence.OneToOne;

/**
 * Header row of an execution's result; each value is a column header.
 */
@Entity
public class CocosQueryResultMetadata extends CocosQueryResultEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Owning side of the one-to-one with the execution; this row holds the join column.
     */
    @OneToOne
    private CocosQueryExecution queryResult;

    public CocosQueryExecution getQueryResult() {
        return queryResult;
    }

    /**
     * Must be set for the link to be saved; the execution's setMetadata alone stores nothing.
     */
    public void setQueryResult(CocosQueryExecution queryResult) {
        this.queryResult = queryResult;
    }
}
