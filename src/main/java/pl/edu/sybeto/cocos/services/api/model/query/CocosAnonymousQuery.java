/*
 * A query sent without a logged-in user, owned by its HTTP session.
 */
package pl.edu.sybeto.cocos.services.api.model.query;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("CocosAnonymousQuery")
public class CocosAnonymousQuery extends CocosQuery {

    private static final long serialVersionUID = 1L;

    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
