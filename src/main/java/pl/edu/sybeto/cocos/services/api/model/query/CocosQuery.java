/*
 * A query put in a simulation's queue. All kinds share one table; the discriminator holds the
 * simple class name. A new query is QUEUED with the current add date.
 */
package pl.edu.sybeto.cocos.services.api.model.query;

import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.SortNatural;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;

@Entity
@Inheritance
@DiscriminatorValue("CocosQuery")
public abstract class CocosQuery extends CocosBean {

    private static final long serialVersionUID = 1L;

    /**
     * Stored by constant name and QUEUED for a new query.
     */
    @Enumerated(EnumType.STRING)
    private CocosQueryStatus status = CocosQueryStatus.QUEUED;

    @ManyToOne
    private CocosSimulation simulation;

    /**
     * Set when the object is built. When Hibernate loads a row, the stored value replaces it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date queryAddDate = new Date();

    private String executorId;

    /**
     * Text columns hold the query and its description at any length.
     */
    @Column(columnDefinition = "text")
    private String query;

    @Column(columnDefinition = "text")
    private String description;

    /**
     * Impala's handle id and log context while the query runs.
     */
    private String queryId;

    private String queryLogContext;

    /**
     * Null until an abort is asked for; stored by constant name.
     */
    @Enumerated(EnumType.STRING)
    private CocosQueryAbortInitiator abortInitiator;

    /**
     * Eager: listeners read the first execution outside the loading transaction.
     */
    @OneToMany(mappedBy = "query", fetch = FetchType.EAGER)
    @SortNatural
    private SortedSet<CocosQueryExecution> executions = new TreeSet<>();

    public CocosQueryStatus getStatus() {
        return status;
    }

    public void setStatus(CocosQueryStatus status) {
        this.status = status;
    }

    public CocosSimulation getSimulation() {
        return simulation;
    }

    public void setSimulation(CocosSimulation simulation) {
        this.simulation = simulation;
    }

    public Date getQueryAddDate() {
        return queryAddDate;
    }

    public void setQueryAddDate(Date queryAddDate) {
        this.queryAddDate = queryAddDate;
    }

    public String getExecutorId() {
        return executorId;
    }

    public void setExecutorId(String executorId) {
        this.executorId = executorId;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public String getQueryLogContext() {
        return queryLogContext;
    }

    public void setQueryLogContext(String queryLogContext) {
        this.queryLogContext = queryLogContext;
    }

    public CocosQueryAbortInitiator getAbortInitiator() {
        return abortInitiator;
    }

    public void setAbortInitiator(CocosQueryAbortInitiator abortInitiator) {
        this.abortInitiator = abortInitiator;
    }

    /**
     * Returns the live set; there is no setter, and changes are made to this set.
     */
    public SortedSet<CocosQueryExecution> getExecutions() {
        return executions;
    }
}
