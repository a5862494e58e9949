/*
 * Holds the criteria for selecting stored queries; it is filled through chained setters that each
 * return this, and CocosQuerySpecification reads it.
 */
package pl.edu.sybeto.cocos.services.maintenance.specification;

import java.util.Collection;
import java.util.Date;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.api.utils.filter.BaseInquiry;

public class QueryInquiry extends BaseInquiry {

    /**
     * Entity class whose name selects the query subtype; it must be set before predicates are
     * built.
     */
    private Class<?> type;

    /**
     * Queries added strictly before this date match; null leaves the date unrestricted.
     */
    private Date olderThan;

    private CocosQueryStatus status;

    /**
     * Business ids of the simulations the queries belong to.
     */
    private Collection<String> simulationBusinessIds;

    public QueryInquiry setType(Class<?> type) {
        this.type = type;
        return this;
    }

    public QueryInquiry setOlderThan(Date olderThan) {
        this.olderThan = olderThan;
        return this;
    }

    public QueryInquiry setStatus(CocosQueryStatus status) {
        this.status = status;
        return this;
    }

    public QueryInquiry setSimulationBusinessIds(Collection<String> simulationBusinessIds) {
        this.simulationBusinessIds = simulationBusinessIds;
        return this;
    }

    public Collection<String> getSimulationBusinessIds() {
        return simulationBusinessIds;
    }

    public Class<?> getType() {
        return type;
    }

    public Date getOlderThan() {
        return olderThan;
    }

    public CocosQueryStatus getStatus() {
        return status;
    }
}
