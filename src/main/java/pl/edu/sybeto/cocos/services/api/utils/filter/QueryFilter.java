/*
 * Filter for query listings; unset fields do not restrict. type is an entity class name,
 * executionTime bounds are in seconds and fileSize bounds in megabytes.
 */
package pl.edu.sybeto.cocos.services.api.utils.filter;

import java.util.Date;
import java.util.Set;

import pl.edu.sybeto.cocos.services.api.model.CocosFileType;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;

/**
 * The setters use mixed styles: only setStatus returns this and can start a chain, while all the
 * others return void.
 */
public class QueryFilter extends BaseInquiry {

    private static final long serialVersionUID = 1L;

    private String query;

    private String description;

    private String tableName;

    private String fileName;

    /**
     * A single CocosFileType, whereas status accepts a set.
     */
    private CocosFileType fileType;

    /**
     * A Set, so repeating the same status adds nothing.
     */
    private Set<CocosQueryStatus> status;

    private Long userId;

    private String sessionId;

    /**
     * For example "CocosUserStreamingQuery" for streaming queries; it is compared as a class name,
     * not as a type object.
     */
    private String type;

    /**
     * The simulation's business id as a string, not an entity reference.
     */
    private String simulationBusinessId;

    /**
     * Range of dates on which the query was added. Either bound may be null for a one-sided range.
     */
    private Range<Date> queryAddDate;

    /**
     * Bounds are counted in seconds, so 3600 means one hour. The time ranges of ExecutorFilter use
     * milliseconds instead, so the same number means different spans in the two filters.
     */
    private Range<Long> executionTime;

    /**
     * A lessThan of {10, true} means at most 10 megabytes; the bounds are not byte counts.
     */
    private Range<Long> fileSize;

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

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public CocosFileType getFileType() {
        return fileType;
    }

    public void setFileType(CocosFileType fileType) {
        this.fileType = fileType;
    }

    public Set<CocosQueryStatus> getStatus() {
        return status;
    }

    /**
     * Returns this, so a filter can be created and given a status in one expression.
     */
    public QueryFilter setStatus(Set<CocosQueryStatus> status) {
        this.status = status;
        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSimulationBusinessId() {
        return simulationBusinessId;
    }

    public void setSimulationBusinessId(String simulationBusinessId) {
        this.simulationBusinessId = simulationBusinessId;
    }

    public Range<Date> getQueryAddDate() {
        return queryAddDate;
    }

    public void setQueryAddDate(Range<Date> queryAddDate) {
        this.queryAddDate = queryAddDate;
    }

    public Range<Long> getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Range<Long> executionTime) {
        this.executionTime = executionTime;
    }

    public Range<Long> getFileSize() {
        return fileSize;
    }

    public void setFileSize(Range<Long> fileSize) {
        this.fileSize = fileSize;
    }
}
