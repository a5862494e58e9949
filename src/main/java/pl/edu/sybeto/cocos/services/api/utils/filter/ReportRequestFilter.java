/*
 * Filter for report request listings.
 */
package pl.edu.sybeto.cocos.services.api.utils.filter;

import java.util.Collection;
import java.util.Date;

import pl.edu.sybeto.cocos.services.api.model.statistics.ReportType;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.ReportStatus;

/**
 * Its setters return void, so it is filled field by field. The fields follow CocosReportRequest's
 * reportType, description, reportStatus and creationDate.
 */
public class ReportRequestFilter extends BaseInquiry {

    private static final long serialVersionUID = 1L;

    /**
     * Collections, so several report types, or several statuses, can be asked for at once, e.g.
     * QUERIES and USERS together.
     */
    private Collection<ReportType> reportType;

    private String reportDescription;

    private Collection<ReportStatus> reportStatus;

    /**
     * A range over creation timestamps. A null bound leaves that end open, so greaterThan alone
     * describes requests created after a given moment.
     */
    private Range<Date> creationDate;

    public Collection<ReportType> getReportType() {
        return reportType;
    }

    public void setReportType(Collection<ReportType> reportType) {
        this.reportType = reportType;
    }

    public String getReportDescription() {
        return reportDescription;
    }

    public void setReportDescription(String reportDescription) {
        this.reportDescription = reportDescription;
    }

    public Collection<ReportStatus> getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(Collection<ReportStatus> reportStatus) {
        this.reportStatus = reportStatus;
    }

    public Range<Date> getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Range<Date> creationDate) {
        this.creationDate = creationDate;
    }
}
