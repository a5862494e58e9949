/*
 * A request for access to the portal and its decision.
 */
package pl.edu.sybeto.cocos.services.api.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

/**
 * Persisted through JPA. Each request points to its user by a many-to-one link, so one user can
 * hold several requests over time.
 */
@Entity
public class CocosAccessRequest extends CocosBean {

    private static final long serialVersionUID = 1L;

    private String firstname;

    private String surname;

    @ManyToOne
    private CocosUser user;

    private String affiliation;

    /**
     * Stored by constant name, so reordering the enum does not change stored rows. A newly built
     * request starts as PENDING.
     */
    @Enumerated(EnumType.STRING)
    private CocosAccessRequestStatus status = CocosAccessRequestStatus.PENDING;

    /**
     * Set when the object is constructed, not when it is saved. A request loaded from the database
     * gets the stored value instead.
     */
    private Date date = new Date();

    /**
     * This field and modifiedTimestamp stay null until a caller sets them. setStatus does not fill
     * them.
     */
    private String modifiedBy;

    private Date modifiedTimestamp;

    /**
     * Only written through its setter. Nothing in this class ties it to the REJECTED status.
     */
    private String rejectReason;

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

    public CocosUser getUser() {
        return user;
    }

    public void setUser(CocosUser user) {
        this.user = user;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    public CocosAccessRequestStatus getStatus() {
        return status;
    }

    /**
     * Changes the status alone. Callers that record who decided, and when, must also call
     * setModifiedBy and setModifiedTimestamp.
     */
    public void setStatus(CocosAccessRequestStatus status) {
        this.status = status;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Date getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public void setModifiedTimestamp(Date modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }
}
