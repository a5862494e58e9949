/*
 * Filter for access request listings.
 */
package pl.edu.sybeto.cocos.services.api.utils.filter;

import java.util.Collection;
import java.util.Date;

import pl.edu.sybeto.cocos.services.api.model.CocosAccessRequestStatus;

/**
 * A plain holder given to listing code. Its setters return nothing, unlike those of
 * ConfigurationFilter, so it is filled one field at a time. The inherited setIds still returns
 * BaseInquiry.
 */
public class AccessRequestFilter extends BaseInquiry {

    private static final long serialVersionUID = 1L;

    private String firstname;

    private String surname;

    private String username;

    private String affiliation;

    /**
     * Several statuses can be given at once, unlike the single-valued text fields above.
     */
    private Collection<CocosAccessRequestStatus> statuses;

    /**
     * A Range whose bounds are InclusivityAware values, so each end can be open or closed. Either
     * bound may be left null for a one-sided range, e.g. only greaterThan for "after this moment".
     */
    private Range<Date> date;

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    public Collection<CocosAccessRequestStatus> getStatuses() {
        return statuses;
    }

    public void setStatuses(Collection<CocosAccessRequestStatus> statuses) {
        this.statuses = statuses;
    }

    public Range<Date> getDate() {
        return date;
    }

    public void setDate(Range<Date> date) {
        this.date = date;
    }
}
