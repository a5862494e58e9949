/*
 * Root of the audit log entries, kept in one table told apart by entity type.
 */
package pl.edu.sybeto.cocos.services.api.model.audit;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class CocosAuditEntry extends CocosBean {

    private static final long serialVersionUID = 1L;
}
