/*
 * Audit entry of a user's HTTP request: URL, method and the parameters as JSON.
 */
package pl.edu.sybeto.cocos.services.api.model.audit;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * Adds its fields as columns to the single audit table. They stay null for login entries.
 */
@Entity
public class CocosUserHttpAuditEntry extends CocosUserAuditEntryBase {

    private static final long serialVersionUID = 1L;

    /**
     * A text column, so long request URLs are not cut to the default string column length.
     */
    @Column(columnDefinition = "text")
    private String httpRequest;

    /**
     * Uses the default string column, which is enough for an HTTP method name.
     */
    private String method;

    /**
     * Holds the parameters serialised to JSON by the caller. This class neither produces nor
     * checks the JSON.
     */
    @Column(columnDefinition = "text")
    private String params;

    public String getHttpRequest() {
        return httpRequest;
    }

    public void setHttpRequest(String httpRequest) {
        this.httpRequest = httpRequest;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
