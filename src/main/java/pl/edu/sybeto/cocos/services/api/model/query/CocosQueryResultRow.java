/*
 * One result row of an execution, numbered from zero in result order.
 */
package pl.edu.sybeto.cocos.services.api.model.query;

import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The index covers the join column of queryResult, so looking up an execution's rows reads the
 * index instead of scanning the table.
 */
@Entity
@Table(indexes = @Index(columnList = "queryResult_id"))
public class CocosQueryResultRow extends CocosQueryResultEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Owning side of CocosQueryExecution.rows; this field decides which execution a row belongs
     * to.
     */
    @ManyToOne
    private CocosQueryExecution queryResult;

    /**
     * Zero-based position in the result. The field is primitive and defaults to 0, so a row whose
     * number is never set sits at 0.
     */
    private int rowNumber;

    public CocosQueryExecution getQueryResult() {
        return queryResult;
    }

    public void setQueryResult(CocosQueryExecution queryResult) {
        this.queryResult = queryResult;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }
}
