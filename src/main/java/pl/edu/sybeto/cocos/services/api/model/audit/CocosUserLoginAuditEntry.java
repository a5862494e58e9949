/*
 * Audit entry of a user's login.
 */
package pl.edu.sybeto.cocos.services.api.model.audit;

import javax.persistence.Entity;

@Entity
public class CocosUserLoginAuditEntry extends CocosUserAuditEntryBase {

    private static final long serialVersionUID = 1L;
}
