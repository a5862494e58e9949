/*
 * A user's request for a statistics report: its type, grouping columns with filters, date range,
 * creator and status (PENDING until the result is stored).
 */
package pl.edu.sybeto.cocos.services.api.model.statistics.request;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.statistics.ReportType;

/**
 * One report request stored as its own entity, together with the requested columns that it saves
 * and deletes through its cascading columns list.
 */
@Entity
public class CocosReportRequest extends CocosBean {

    private static final long serialVersionUID = 1L;

    /**
     * Stored by constant name rather than ordinal, so reordering the ReportType constants does not
     * change what stored rows mean; the same holds for reportStatus below.
     */
    @Enumerated(EnumType.STRING)
    private ReportType reportType;

    private String description;

    /**
     * Every request built with the no-argument constructor starts PENDING, until the status is set
     * to COMPLETED.
     */
    @Enumerated(EnumType.STRING)
    private ReportStatus reportStatus = ReportStatus.PENDING;

    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;

    @ManyToOne
    private CocosUser createdBy;

    /**
     * The join column puts the request's key on the ReportRequestColumn table, so no join table is
     * used. The order column stores each column's list index, so the requested order survives a
     * reload. Columns are loaded eagerly together with the request.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "reportRequest_id")
    @OrderColumn
    private List<ReportRequestColumn> columns = new ArrayList<>();

    /**
     * Together with endDate it gives the report's date range; both fields keep the time of day as
     * well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public CocosUser getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(CocosUser createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Returns the live list, so on a managed request, adding to it or removing from it takes
     * effect through the cascade when the session flushes.
     */
    public List<ReportRequestColumn> getColumns() {
        return columns;
    }

    /**
     * On a managed request, change the existing list in place rather than swapping it out, because
     * Hibernate tracks the collection it loaded for orphan removal.
     */
    public void setColumns(List<ReportRequestColumn> columns) {
        this.columns = columns;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
