/*
 * An e-mail domain users register from; trusted and internal flags.
 */
package pl.edu.sybeto.cocos.services.api.model;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * One persisted row per e-mail domain name; users point to it through CocosUser.domain.
 */
@Entity
public class CocosUserDomain extends CocosBean {

    private static final long serialVersionUID = 1L;

    /**
     * Unique, so two rows cannot share a domain name.
     */
    @Column(unique = true)
    private String domainName;

    /**
     * This flag and internal both start false. What they allow is decided by their callers.
     */
    private boolean trusted;

    private boolean internal;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * Named get rather than is, so bean tools still see the properties trusted and internal.
     */
    public boolean getTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public boolean getInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
