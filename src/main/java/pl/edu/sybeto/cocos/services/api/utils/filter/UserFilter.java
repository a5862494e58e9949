/*
 * Filter for user listings; unset fields do not restrict. Quota bounds are in megabytes.
 */
package pl.edu.sybeto.cocos.services.api.utils.filter;

import java.util.List;

import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosUserDomain;

/**
 * Its setters return void, unlike those of ConfigurationFilter, so values are set one statement at
 * a time.
 */
public class UserFilter extends BaseInquiry {

    private static final long serialVersionUID = 1L;

    private String username;

    /**
     * Quota bounds in megabytes, e.g. lessThan {1024, true} means at most 1024 MB.
     */
    private Range<Long> quota;

    /**
     * Holds the CocosUserDomain object itself, not its id.
     */
    private CocosUserDomain domain;

    /**
     * A list of roles, so their order and any duplicates are kept as given.
     */
    private List<CocosRole> roles;

    /**
     * Boxed Booleans, so null is a third state beside true and false; the is-getters return that
     * null as it is.
     */
    private Boolean enabled;

    private Boolean locked;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Range<Long> getQuota() {
        return quota;
    }

    public void setQuota(Range<Long> quota) {
        this.quota = quota;
    }

    public CocosUserDomain getDomain() {
        return domain;
    }

    public void setDomain(CocosUserDomain domain) {
        this.domain = domain;
    }

    public List<CocosRole> getRoles() {
        return roles;
    }

    public void setRoles(List<CocosRole> roles) {
        this.roles = roles;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean isLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }
}
