/*
 * Manages users on top of Spring Security's DAO authentication provider. It creates users with
 * roles, a default quota and a domain, changes passwords after re-checking the old one, locks,
 * unlocks, enables and disables accounts, and replaces quota and authorities. Users are written
 * through the configured details service, which must be a UserDetailsManager, or loaded through
 * the repository and changed while managed inside the class-wide transaction. After each change
 * the user is put back into the provider's user cache, so authentication served from that cache
 * sees the new state.
 */
package pl.edu.sybeto.cocos.services.user;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.provisioning.UserDetailsManager;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosUserDomainService;
import pl.edu.sybeto.cocos.services.api.CocosUserService;
import pl.edu.sybeto.cocos.services.api.model.CocosGrantedAuthority;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.CocosUserDomain;
import pl.edu.sybeto.cocos.services.api.utils.filter.UserFilter;
import pl.edu.sybeto.cocos.services.database.repositories.CocosUserRepository;
import pl.edu.sybeto.cocos.services.database.specification.UserFilterSpecification;

@Transactional
public class CocosUserServiceImpl extends DaoAuthenticationProvider implements CocosUserService {

    /**
     * Id of the domain used when no domain matches the part of the username after "@".
     */
    private static final long DEFAULT_DOMAIN_ID = -1L;

    /**
     * Starting filesystem quota for each new user, read from configuration.
     */
    @Value("${cocos.storage.userQuota}")
    private Integer userQuota;

    @Autowired
    private CocosUserDomainService userDomainService;

    @Autowired
    private CocosUserRepository repository;

    /**
     * @throws AuthenticationServiceException
     *             - when there is no authentication in context
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = { AuthenticationException.class, AccessDeniedException.class })
    public CocosUser getCurrentUser() {
        // Throws rather than returning null so callers may dereference the result. A principal
        // that is not a CocosUser counts as no authentication.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !(authentication.getPrincipal() instanceof CocosUser)) {
            throw new AuthenticationServiceException("No authentication in context");
        }
        return (CocosUser) authentication.getPrincipal();
    }

    @Override
    public CocosUser createUser(String username, String password, boolean enabled, boolean locked, List<CocosRole> roles) {
        // New users always start unexpired, with unexpired credentials, and the locked argument is
        // inverted into accountNonLocked. Each role becomes a grant that points back at this user
        // before the details service stores it, and the user is then cached.
        CocosUser cocosUser = new CocosUser();
        cocosUser.setEnabled(enabled);
        cocosUser.setUsername(username);
        setPassword(password, cocosUser);
        cocosUser.setAccountNonLocked(!locked);
        cocosUser.setAccountNonExpired(true);
        cocosUser.setCredentialsNonExpired(true);
        cocosUser.setFilesystemQuota(userQuota);
        cocosUser.setDomain(fetchDomainForUser(username));
        for (CocosRole role : roles) {
            CocosGrantedAuthority grantedAuthority = new CocosGrantedAuthority();
            grantedAuthority.setRole(role);
            grantedAuthority.setUser(cocosUser);
            cocosUser.getAuthorities().add(grantedAuthority);
        }
        getUserDetailsService().createUser(cocosUser);
        getUserCache().putUserInCache(cocosUser);
        return cocosUser;
    }

    @Override
    public CocosUserDomain fetchDomainForUser(String username) {
        CocosUserDomain domain = userDomainService.fetchDomainByUsername(username);
        if (domain == null) {
            domain = userDomainService.fetchDomainById(DEFAULT_DOMAIN_ID);
        }
        return domain;
    }

    @Override
    public CocosUser changePassword(String oldPassword, String newPassword) {
        // Requires an authentication in the context. Re-authenticating with the old password means
        // a wrong old password ends in an AuthenticationException before anything is changed; the
        // principal must be a CocosUser.
        String username = SecurityContextHolder.getContext().getAuthentication().getName();
        Authentication authentication = authenticate(new UsernamePasswordAuthenticationToken(username, oldPassword));
        CocosUser cocosUser = (CocosUser) authentication.getPrincipal();
        setPassword(newPassword, cocosUser);
        getUserCache().putUserInCache(cocosUser);
        return cocosUser;
    }

    private void setPassword(String newPassword, CocosUser cocosUser) {
        // The salt stays null when no salt source is configured, and the encoder gets the raw
        // password and that salt. The user is cached here as well, so callers that cache again
        // afterwards store the same object twice.
        Object salt = null;
        if (getSaltSource() != null) {
            salt = getSaltSource().getSalt(cocosUser);
        }
        cocosUser.setPassword(getPasswordEncoder().encodePassword(newPassword, salt));
        getUserCache().putUserInCache(cocosUser);
    }

    @Override
    public void unlockUser(Long userId) {
        // The user is loaded through the repository inside the transaction, so the flag change is
        // saved at commit; unlock and lock differ only in the flag value.
        CocosUser user = fetchUser(userId);
        user.setAccountNonLocked(true);
        getUserCache().putUserInCache(user);
    }

    @Override
    public void lockUser(Long userId) {
        CocosUser user = fetchUser(userId);
        user.setAccountNonLocked(false);
        getUserCache().putUserInCache(user);
    }

    @Override
    public boolean userExists(String username) {
        return getUserDetailsService().userExists(username);
    }

    @Override
    public CocosUser fetchUser(String username) {
        return (CocosUser) getUserDetailsService().loadUserByUsername(username);
    }

    @Override
    public CocosUser fetchUser(Long userId) {
        return repository.findOne(userId);
    }

    public List<String> fetchAdminsEmails() {
        // Keeps only admins whose account is unlocked and enabled, and returns their usernames.
        List<CocosUser> admins = repository.findByAuthority(CocosRole.ROLE_ADMIN);
        return admins.stream().filter(admin -> admin.isAccountNonLocked() && admin.isEnabled()).map(admin -> admin.getUsername())
                .collect(Collectors.toList());
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        // Delegates unchanged to the provider; changePassword relies on it to check the old
        // password.
        return super.authenticate(authentication);
    }

    @Override
    protected UserDetailsManager getUserDetailsService() {
        // Narrows the configured service so createUser can be called on it; any other
        // UserDetailsService type fails here with a ClassCastException.
        return (UserDetailsManager) super.getUserDetailsService();
    }

    @Override
    public void disableUser(Long userId) {
        // As in lockUser, the change on the managed entity is written at commit; disabled users
        // are also left out of fetchAdminsEmails.
        CocosUser user = repository.findOne(userId);
        user.setEnabled(false);
        getUserCache().putUserInCache(user);
    }

    @Override
    public void enableUser(Long userId) {
        CocosUser user = repository.findOne(userId);
        user.setEnabled(true);
        getUserCache().putUserInCache(user);
    }

    /**
     * Copies only the quota, lock flag and authorities. The authorities list is replaced
     * wholesale, with each entry re-pointed to the managed user and stored as a new row (a
     * detached grant would not be persisted by the cascade).
     */
    @Override
    public void updateUserProperties(CocosUser updatedUser) {
        CocosUser user = fetchUser(updatedUser.getId());
        user.setFilesystemQuota(updatedUser.getFilesystemQuota());
        user.setAccountNonLocked(updatedUser.isAccountNonLocked());
        List<CocosGrantedAuthority> authorities = new LinkedList<CocosGrantedAuthority>();
        for (CocosGrantedAuthority grantedAuthority : updatedUser.getAuthorities()) {
            grantedAuthority.setId(null);
            grantedAuthority.setUser(user);
            authorities.add(grantedAuthority);
        }
        user.setAuthorities(authorities);
        // Recached so the provider sees the new authorities and lock flag on its next cache
        // lookup.
        getUserCache().putUserInCache(user);
    }

    @Override
    public Page<CocosUser> fetchAll(UserFilter filter, Pageable pageable) {
        // Wraps the filter in a JPA specification and lets the repository apply it with the paging
        // and sorting from pageable.
        Specification<CocosUser> specification = new UserFilterSpecification(filter);
        return repository.findAll(specification, pageable);
    }

}
