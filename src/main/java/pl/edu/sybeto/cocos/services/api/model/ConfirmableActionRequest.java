/*
 * A pending confirmable action, redeemed by its unique token.
 */
package pl.edu.sybeto.cocos.services.api.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;

import pl.edu.sybeto.cocos.services.api.ConfirmableActionType;

/**
 * One row per mailed request. The token is the value a user hands back to redeem it.
 */
@Entity
public class ConfirmableActionRequest extends CocosBean {

    private static final long serialVersionUID = 1L;

    /**
     * Stores the ConfirmableActionType by constant name, so enum order does not matter to stored
     * rows.
     */
    @Enumerated(EnumType.STRING)
    private ConfirmableActionType actionName;

    /**
     * Unique and required, so a lookup by token finds at most one request.
     */
    @Column(unique = true, nullable = false)
    private String token;

    /**
     * Not filled automatically. It stays null until setCreationDate is called.
     */
    private Date creationDate;

    /**
     * False in a new object. A request counts as enabled only after an explicit setEnabled(true).
     */
    private boolean enabled;

    /**
     * Kept in a separate collection table and loaded eagerly, so the parameters stay readable
     * after the loading transaction ends.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    private Map<String, String> parameters = new HashMap<>();

    public ConfirmableActionType getActionName() {
        return actionName;
    }

    public void setActionName(ConfirmableActionType actionName) {
        this.actionName = actionName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Replaces the map reference itself. Passing null makes getParameters return null.
     */
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }
}
