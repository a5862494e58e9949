/*
 * A registered user, also the Spring Security principal. The quota is in megabytes.
 */
package pl.edu.sybeto.cocos.services.api.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * A persisted user that Spring Security uses directly as its UserDetails. The username column is
 * unique and required.
 */
@Entity
public class CocosUser extends CocosBean implements UserDetails {

    private static final long serialVersionUID = 1L;

    @Column(unique = true, nullable = false)
    private String username;

    /**
     * Returned to Spring Security as stored. This class does no encoding.
     */
    private String password;

    /**
     * This flag and the three below start false in a new object. Each must be set true before
     * Spring Security's account checks let the user log in.
     */
    private boolean enabled;

    private boolean accountNonLocked;

    private boolean accountNonExpired;

    private boolean credentialsNonExpired;

    /**
     * Long so that the filter's Long bounds compare with it; callers use Integer.
     */
    private Long filesystemQuota;

    /**
     * May be null when the user has no registered domain.
     */
    @ManyToOne
    private CocosUserDomain domain;

    /**
     * Eager: the principal is read outside the transaction that loaded it.
     */
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private List<CocosGrantedAuthority> authorities = new ArrayList<>();

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isAccountNonLocked() {
        return accountNonLocked;
    }

    public void setAccountNonLocked(boolean accountNonLocked) {
        this.accountNonLocked = accountNonLocked;
    }

    @Override
    public boolean isAccountNonExpired() {
        return accountNonExpired;
    }

    public void setAccountNonExpired(boolean accountNonExpired) {
        this.accountNonExpired = accountNonExpired;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return credentialsNonExpired;
    }

    public void setCredentialsNonExpired(boolean credentialsNonExpired) {
        this.credentialsNonExpired = credentialsNonExpired;
    }

    public Integer getFilesystemQuota() {
        // Null stays null. Otherwise the stored Long is narrowed to the Integer callers expect.
        return filesystemQuota == null ? null : filesystemQuota.intValue();
    }

    public void setFilesystemQuota(Integer filesystemQuota) {
        // Widens the caller's Integer to the stored Long, keeping null as null.
        this.filesystemQuota = filesystemQuota == null ? null : filesystemQuota.longValue();
    }

    public long getFilesystemQuotaInBytes() {
        // The Long arithmetic keeps large quotas from overflowing. 5 MB gives 5 × 1024 × 1024 =
        // 5242880 bytes, 4096 MB gives 4294967296, and a null quota gives 0.
        return filesystemQuota == null ? 0L : filesystemQuota * 1024L * 1024L;
    }

    public CocosUserDomain getDomain() {
        return domain;
    }

    public void setDomain(CocosUserDomain domain) {
        this.domain = domain;
    }

    @Override
    public List<CocosGrantedAuthority> getAuthorities() {
        // Returns the live list Hibernate tracks. Adding or removing entries persists through the
        // cascade, and removed entries are deleted as orphans.
        return authorities;
    }

    /**
     * Replaces the content, keeping the list Hibernate tracks (orphans are deleted).
     */
    public void setAuthorities(List<CocosGrantedAuthority> authorities) {
        // Without this identity check, passing the user's own list would clear it and then copy
        // from the now-empty list, dropping every role.
        if (authorities != this.authorities) {
            this.authorities.clear();
            this.authorities.addAll(authorities);
        }
    }
}
