/*
 * The generated result of one report request: its rows as a JSON array of objects, each keyed
 * by the grouping column names followed by the aggregation names.
 */
package pl.edu.sybeto.cocos.services.api.model.statistics.result;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToOne;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;

@Entity
public class CocosReportResult extends CocosBean {

    private static final long serialVersionUID = 1L;

    @OneToOne
    private CocosReportRequest reportRequest;

    @Column(columnDefinition = "text")
    private String rows;

    public CocosReportRequest getReportRequest() {
        return reportRequest;
    }

    public void setReportRequest(CocosReportRequest reportRequest) {
        this.reportRequest = reportRequest;
    }

    public String getRows() {
        return rows;
    }

    public void setRows(String rows) {
        this.rows = rows;
    }
}
