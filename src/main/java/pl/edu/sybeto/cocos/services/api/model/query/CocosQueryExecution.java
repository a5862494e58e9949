/*
 * One run of a query: status, times in milliseconds, failure message, the result's metadata and
 * rows. A new execution carries its start date. Executions sort by id.
 */
package pl.edu.sybeto.cocos.services.api.model.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;

/**
 * One run of a query, with its result. Metadata and rows cascade with the execution, so saving or
 * deleting it does the same to them.
 */
@Entity
public class CocosQueryExecution extends CocosBean implements Comparable<CocosQueryExecution> {

    private static final long serialVersionUID = 1L;

    /**
     * Owning side of CocosQuery.executions; this field stores the link.
     */
    @ManyToOne
    private CocosQuery query;

    /**
     * No default; null until the run's status is set.
     */
    @Enumerated(EnumType.STRING)
    private CocosQueryExecutionStatus status;

    /**
     * Set when the object is built and has no setter. It is replaced only by the stored value when
     * a row is loaded.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date executionStartDate = new Date();

    @Temporal(TemporalType.TIMESTAMP)
    private Date executionEndDate;

    /**
     * Milliseconds, set by the caller rather than computed here from the two dates. For example, a
     * start at 10:00:00.000 and an end at 10:00:02.500 would match a time of 2500.
     */
    private Long executionTime;

    /**
     * Text column, so a failure message of any length fits.
     */
    @Column(columnDefinition = "text")
    private String failureMessage;

    /**
     * Loaded with the execution: result providers read it outside the loading transaction.
     */
    @OneToOne(mappedBy = "queryResult", cascade = CascadeType.ALL, orphanRemoval = true)
    private CocosQueryResultMetadata metadata;

    /**
     * Lazy; pages of rows are read through the row repository.
     */
    @OneToMany(mappedBy = "queryResult", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<CocosQueryResultRow> rows = new ArrayList<>();

    public CocosQuery getQuery() {
        return query;
    }

    public void setQuery(CocosQuery query) {
        this.query = query;
    }

    public CocosQueryExecutionStatus getStatus() {
        return status;
    }

    public void setStatus(CocosQueryExecutionStatus status) {
        this.status = status;
    }

    public Date getExecutionStartDate() {
        return executionStartDate;
    }

    public Date getExecutionEndDate() {
        return executionEndDate;
    }

    public void setExecutionEndDate(Date executionEndDate) {
        this.executionEndDate = executionEndDate;
    }

    public Long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Long executionTime) {
        this.executionTime = executionTime;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    public CocosQueryResultMetadata getMetadata() {
        return metadata;
    }

    /**
     * Inverse side (mappedBy "queryResult"): the metadata's setQueryResult must point back here,
     * or no link is stored. Replacing the metadata with orphanRemoval deletes the old one on
     * flush.
     */
    public void setMetadata(CocosQueryResultMetadata metadata) {
        this.metadata = metadata;
    }

    public List<CocosQueryResultRow> getRows() {
        return rows;
    }

    /**
     * Each row's setQueryResult must be set, since the row holds the join column. Rows dropped
     * from the collection are deleted on flush because of orphanRemoval.
     */
    public void setRows(List<CocosQueryResultRow> rows) {
        this.rows = rows;
    }

    @Override
    public int compareTo(CocosQueryExecution other) {
        // Orders by id with nulls last: ids 5, null and 3 sort as 3, 5, null. Two unsaved
        // executions both compare as 0, so a sorted set holds only one of them.
        return Comparator.nullsLast(Comparator.<Long>naturalOrder()).compare(getId(), other.getId());
    }
}
