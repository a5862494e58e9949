/*
 * Filter of executors: business id substring, statuses, and ranges over the counts, times and
 * mean times (ms).
 */
package pl.edu.sybeto.cocos.services.api.utils.filter;

import java.util.Collection;

import pl.edu.sybeto.cocos.services.api.model.executor.CocosExecutorStatus;

/**
 * Every setter returns this filter, so one can be built in a chain. The inherited setIds returns
 * BaseInquiry, so put it last or cast back.
 */
public class ExecutorFilter extends BaseInquiry {

    private static final long serialVersionUID = 1L;

    private String businessId;

    /**
     * A collection, so one filter can accept several executor statuses at once.
     */
    private Collection<CocosExecutorStatus> status;

    /**
     * Each Range bound is an InclusivityAware, so a count range can be open or closed at either
     * end. For example, greaterThan {0, false} alone describes a count above zero with no upper
     * bound.
     */
    private Range<Long> queriesCount;

    /**
     * The counts split by outcome use the same Range form as queriesCount. They are separate
     * fields, so each can be bounded on its own.
     */
    private Range<Long> successfulQueriesCount;

    private Range<Long> failureQueriesCount;

    /**
     * Totals in milliseconds, like the three mean-time ranges below; a range from 60000 to 120000
     * covers one to two minutes.
     */
    private Range<Long> queriesTime;

    private Range<Long> successfulQueriesTime;

    private Range<Long> failureQueriesTime;

    /**
     * Mean times in milliseconds. For example, greaterThan {1000, false} with lessThan {5000,
     * true} describes means above one second and up to and including five seconds.
     */
    private Range<Long> queriesMeanTime;

    private Range<Long> successfulQueriesMeanTime;

    private Range<Long> failureQueriesMeanTime;

    public String getBusinessId() {
        return businessId;
    }

    /**
     * Returns this for chaining; passing null leaves the field unset again.
     */
    public ExecutorFilter setBusinessId(String businessId) {
        this.businessId = businessId;
        return this;
    }

    public Collection<CocosExecutorStatus> getStatus() {
        return status;
    }

    public ExecutorFilter setStatus(Collection<CocosExecutorStatus> status) {
        this.status = status;
        return this;
    }

    public Range<Long> getQueriesCount() {
        return queriesCount;
    }

    public ExecutorFilter setQueriesCount(Range<Long> queriesCount) {
        this.queriesCount = queriesCount;
        return this;
    }

    public Range<Long> getSuccessfulQueriesCount() {
        return successfulQueriesCount;
    }

    public ExecutorFilter setSuccessfulQueriesCount(Range<Long> successfulQueriesCount) {
        this.successfulQueriesCount = successfulQueriesCount;
        return this;
    }

    public Range<Long> getFailureQueriesCount() {
        return failureQueriesCount;
    }

    public ExecutorFilter setFailureQueriesCount(Range<Long> failureQueriesCount) {
        this.failureQueriesCount = failureQueriesCount;
        return this;
    }

    public Range<Long> getQueriesTime() {
        return queriesTime;
    }

    public ExecutorFilter setQueriesTime(Range<Long> queriesTime) {
        this.queriesTime = queriesTime;
        return this;
    }

    public Range<Long> getSuccessfulQueriesTime() {
        return successfulQueriesTime;
    }

    public ExecutorFilter setSuccessfulQueriesTime(Range<Long> successfulQueriesTime) {
        this.successfulQueriesTime = successfulQueriesTime;
        return this;
    }

    public Range<Long> getFailureQueriesTime() {
        return failureQueriesTime;
    }

    public ExecutorFilter setFailureQueriesTime(Range<Long> failureQueriesTime) {
        this.failureQueriesTime = failureQueriesTime;
        return this;
    }

    public Range<Long> getQueriesMeanTime() {
        return queriesMeanTime;
    }

    public ExecutorFilter setQueriesMeanTime(Range<Long> queriesMeanTime) {
        this.queriesMeanTime = queriesMeanTime;
        return this;
    }

    public Range<Long> getSuccessfulQueriesMeanTime() {
        return successfulQueriesMeanTime;
    }

    public ExecutorFilter setSuccessfulQueriesMeanTime(Range<Long> successfulQueriesMeanTime) {
        this.successfulQueriesMeanTime = successfulQueriesMeanTime;
        return this;
    }

    public Range<Long> getFailureQueriesMeanTime() {
        return failureQueriesMeanTime;
    }

    public ExecutorFilter setFailureQueriesMeanTime(Range<Long> failureQueriesMeanTime) {
        this.failureQueriesMeanTime = failureQueriesMeanTime;
        return this;
    }
}
