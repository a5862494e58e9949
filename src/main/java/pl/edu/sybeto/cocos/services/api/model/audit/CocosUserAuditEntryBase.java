/*
 * An audit entry made for a user, dated when it is created.
 */
package pl.edu.sybeto.cocos.services.api.model.audit;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.edu.sybeto.cocos.services.api.model.CocosUser;

/**
 * Abstract entity kept in CocosAuditEntry's single table. Its columns are shared by the user entry
 * types and stay null for other entry types.
 */
@Entity
public abstract class CocosUserAuditEntryBase extends CocosAuditEntry {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    private CocosUser user;

    /**
     * Stamped with date and time when the object is built. On load, JPA writes the stored value
     * straight into the field.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date entryDate = new Date();

    public CocosUser getUser() {
        return user;
    }

    public void setUser(CocosUser user) {
        this.user = user;
    }

    /**
     * There is no setter, so application code cannot re-date an entry after it is created.
     */
    public Date getEntryDate() {
        return entryDate;
    }
}
