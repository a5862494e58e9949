/*
 * Statistics of one query executor, keyed by the executor configuration's business id. A new
 * executor is UP with zero counts and times (ms); the setters keep the stored mean times up to
 * date: total time per finished query, success time per successful and failure time per failed
 * query.
 */
package pl.edu.sybeto.cocos.services.api.model.executor;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;

/**
 * One persisted statistics row per executor. The stored mean times are derived from the counts and
 * times whenever a setter runs.
 */
@Entity
public class CocosExecutor extends CocosBean {

    private static final long serialVersionUID = 1L;

    /**
     * Unique and required, so each executor business id has exactly one statistics row.
     */
    @Column(unique = true, nullable = false)
    private String businessId;

    /**
     * Stored by constant name. The status takes no part in the counts or mean times.
     */
    @Enumerated(EnumType.STRING)
    private CocosExecutorStatus status = CocosExecutorStatus.UP;

    private long queriesCount;

    private long successfulQueriesCount;

    private long failureQueriesCount;

    private long queriesTime;

    private long successfulQueriesTime;

    private long failureQueriesTime;

    private long queriesMeanTime;

    private long successfulQueriesMeanTime;

    private long failureQueriesMeanTime;

    /**
     * Runs after every count or time setter, so the order in which a caller updates times and
     * counts does not matter. The means are consistent once the last setter returns.
     */
    private void updateMeanTimes() {
        // Divides total time by finished queries. For example, 900 ms over 2 successful and 1
        // failed query gives 900 / 3 = 300.
        queriesMeanTime = mean(queriesTime, successfulQueriesCount + failureQueriesCount);
        // For example, 600 ms over 2 successful queries gives a mean of 300.
        successfulQueriesMeanTime = mean(successfulQueriesTime, successfulQueriesCount);
        failureQueriesMeanTime = mean(failureQueriesTime, failureQueriesCount);
    }

    private static long mean(long time, long count) {
        // A zero count yields 0 instead of dividing by zero. Integer division truncates, so 1000
        // ms over 3 queries gives 333.
        return count == 0 ? 0 : time / count;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public CocosExecutorStatus getStatus() {
        return status;
    }

    public void setStatus(CocosExecutorStatus status) {
        this.status = status;
    }

    public long getQueriesCount() {
        return queriesCount;
    }

    /**
     * Still triggers a recompute, keeping every setter consistent.
     */
    public void setQueriesCount(long queriesCount) {
        this.queriesCount = queriesCount;
        updateMeanTimes();
    }

    public long getSuccessfulQueriesCount() {
        return successfulQueriesCount;
    }

    public void setSuccessfulQueriesCount(long successfulQueriesCount) {
        this.successfulQueriesCount = successfulQueriesCount;
        updateMeanTimes();
    }

    public long getFailureQueriesCount() {
        return failureQueriesCount;
    }

    public void setFailureQueriesCount(long failureQueriesCount) {
        this.failureQueriesCount = failureQueriesCount;
        updateMeanTimes();
    }

    public long getQueriesTime() {
        return queriesTime;
    }

    /**
     * Set the accumulated time together with the matching count; either call refreshes the means.
     */
    public void setQueriesTime(long queriesTime) {
        this.queriesTime = queriesTime;
        updateMeanTimes();
    }

    public long getSuccessfulQueriesTime() {
        return successfulQueriesTime;
    }

    public void setSuccessfulQueriesTime(long successfulQueriesTime) {
        this.successfulQueriesTime = successfulQueriesTime;
        updateMeanTimes();
    }

    public long getFailureQueriesTime() {
        return failureQueriesTime;
    }

    public void setFailureQueriesTime(long failureQueriesTime) {
        this.failureQueriesTime = failureQueriesTime;
        updateMeanTimes();
    }

    /**
     * The mean values have no setters. They change only through updateMeanTimes, or when JPA loads
     * the stored columns into the fields.
     */
    public long getQueriesMeanTime() {
        return queriesMeanTime;
    }

    public long getSuccessfulQueriesMeanTime() {
        return successfulQueriesMeanTime;
    }

    public long getFailureQueriesMeanTime() {
        return failureQueriesMeanTime;
    }
}
