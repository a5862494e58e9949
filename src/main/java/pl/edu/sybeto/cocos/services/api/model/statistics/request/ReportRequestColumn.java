/*
 * A column requested in a report, with the filter values chosen for it (none means no filter).
 */
package pl.edu.sybeto.cocos.services.api.model.statistics.request;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OrderColumn;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;

/**
 * One requested column, owned by a CocosReportRequest, which saves and deletes it through its
 * cascading columns list.
 */
@Entity
public class ReportRequestColumn extends CocosBean {

    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * The filter values live in their own collection table and are loaded eagerly, with an order
     * column keeping their list order. An empty list leaves the column unfiltered.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @OrderColumn
    private List<String> filters = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getFilters() {
        return filters;
    }

    public void setFilters(List<String> filters) {
        this.filters = filters;
    }
}
