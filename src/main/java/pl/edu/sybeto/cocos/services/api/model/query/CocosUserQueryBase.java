/*
 * A query owned by a user, who may ask for a mail when it ends.
 */
package pl.edu.sybeto.cocos.services.api.model.query;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import pl.edu.sybeto.cocos.services.api.model.CocosUser;

/**
 * Abstract parent of the user query kinds; only its concrete subclasses' discriminator values
 * reach the table.
 */
@Entity
@DiscriminatorValue("CocosUserQueryBase")
public abstract class CocosUserQueryBase extends CocosQuery {

    private static final long serialVersionUID = 1L;

    /**
     * Owner of the query; many queries can point to one user.
     */
    @ManyToOne
    private CocosUser user;

    /**
     * Primitive, so a new query asks for no mail until this is set to true.
     */
    private boolean userNotification;

    public CocosUser getUser() {
        return user;
    }

    public void setUser(CocosUser user) {
        this.user = user;
    }

    public boolean isUserNotification() {
        return userNotification;
    }

    public void setUserNotification(boolean userNotification) {
        this.userNotification = userNotification;
    }
}
