/*
 * One role granted to a user; the role is stored by name in the authority column.
 */
package pl.edu.sybeto.cocos.services.api.model;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import org.springframework.security.core.GrantedAuthority;

@Entity
public class CocosGrantedAuthority extends CocosBean implements GrantedAuthority {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as the role's enum name. getAuthority hands the same name to Spring Security as the
     * authority string.
     */
    @Enumerated(EnumType.STRING)
    private CocosRole authority;

    /**
     * Owning side of CocosUser.authorities (mappedBy "user"). It must point to the user or the row
     * is not linked to it.
     */
    @ManyToOne
    private CocosUser user;

    @Override
    public String getAuthority() {
        // Returns null instead of failing when no role is set. ROLE_ADMIN yields the string
        // "ROLE_ADMIN".
        return authority == null ? null : authority.name();
    }

    public CocosRole getRole() {
        return authority;
    }

    public void setRole(CocosRole role) {
        this.authority = role;
    }

    public CocosUser getUser() {
        return user;
    }

    public void setUser(CocosUser user) {
        this.user = user;
    }
}
