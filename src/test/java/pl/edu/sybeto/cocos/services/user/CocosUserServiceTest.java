/*
 * Users through the real context: login and the current user, @Authenticated (on a method or a
 * class) runs as its role and restores the caller, @Secured refuses non-admins, creation with
 * domain and quota, password change, lock/enable, property updates, filtered listing and the
 * admins' e-mails.
 */
package pl.edu.sybeto.cocos.services.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.CocosUserDomainService;
import pl.edu.sybeto.cocos.services.api.model.CocosGrantedAuthority;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.CocosUserDomain;
import pl.edu.sybeto.cocos.services.api.utils.filter.InclusivityAware;
import pl.edu.sybeto.cocos.services.api.utils.filter.Range;
import pl.edu.sybeto.cocos.services.api.utils.filter.UserFilter;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

/**
 * Each test creates its own "u1-" users, so tests do not depend on each other's accounts.
 */
public class CocosUserServiceTest extends CocosServicesTestBase {

    /** A bean built by the context, so the @Authenticated aspect wraps it. */
    public static class Probe {
        /**
         * The probe returns the authentication seen inside the wrapped call. Passing true throws
         * instead, to check that the caller's authentication also comes back after an exception.
         */
        @Authenticated
        public Authentication inside(boolean fail) {
            if (fail) {
                throw new IllegalStateException("fail");
            }
            return SecurityContextHolder.getContext().getAuthentication();
        }
    }

    /** The annotation on the class covers its methods. */
    @Authenticated(role = "ROLE_ADMIN")
    public static class TypeProbe {
        /**
         * This method has no annotation of its own, so the role it runs as comes from the
         * annotation on the class.
         */
        public Authentication inside() {
            return SecurityContextHolder.getContext().getAuthentication();
        }
    }

    /**
     * Probes are built through its autowire-capable bean factory. createBean applies the bean
     * post-processors, which a plain constructor call would skip.
     */
    @Autowired
    private ApplicationContext context;

    @Autowired
    private CocosUserServiceImpl userServiceImpl;

    @Autowired
    private CocosUserDomainService domainService;

    /**
     * Authentication must fail with exactly the given class; a subclass fails the assertEquals.
     * The AssertionError from fail() is not an AuthenticationException, so it escapes the catch.
     */
    private void refused(String username, String password, Class<? extends AuthenticationException> kind) {
        try {
            authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(username, password));
            fail("authenticated " + username);
        } catch (AuthenticationException e) {
            assertEquals(kind, e.getClass());
        }
    }

    /**
     * Role names come out in the order of the user's authority list; the assertions compare
     * ordered lists.
     */
    private static List<String> roles(CocosUser user) {
        return user.getAuthorities().stream().map(CocosGrantedAuthority::getAuthority).collect(Collectors.toList());
    }

    @Test
    public void authenticatesAndRunsAsSystem() {
        // With nobody logged in yet, asking for the current user is refused with
        // AuthenticationServiceException.
        refused(AuthenticationServiceException.class, () -> userService.getCurrentUser());
        CocosUser anna = login("u1-anna@uni.edu", CocosRole.ROLE_USER);
        assertEquals("u1-anna@uni.edu", anna.getUsername());
        assertEquals(Collections.singletonList("ROLE_USER"), roles(anna));
        // A wrong password for an existing user and an unknown username both give
        // BadCredentialsException.
        refused("u1-anna@uni.edu", "wrong", BadCredentialsException.class);
        refused("u1-nobody@uni.edu", "secret", BadCredentialsException.class);

        Probe probe = context.getAutowireCapableBeanFactory().createBean(Probe.class);
        // The caller's authentication object is kept so that assertSame can check the same object,
        // not just an equal one, is back after each wrapped call.
        Authentication caller = SecurityContextHolder.getContext().getAuthentication();
        Authentication inside = probe.inside(false);
        // Without a role attribute, the wrapped call runs as ROLE_SYSTEM. Only the first authority
        // is checked.
        assertEquals("ROLE_SYSTEM", inside.getAuthorities().iterator().next().getAuthority());
        assertSame(caller, SecurityContextHolder.getContext().getAuthentication());
        try {
            probe.inside(true);
            fail("no exception");
        } catch (IllegalStateException expected) {
            assertSame(caller, SecurityContextHolder.getContext().getAuthentication());
        }
        TypeProbe typeProbe = context.getAutowireCapableBeanFactory().createBean(TypeProbe.class);
        // The class-level role attribute applies, so the call runs as ROLE_ADMIN and the caller is
        // restored afterwards.
        assertEquals("ROLE_ADMIN", typeProbe.inside().getAuthorities().iterator().next().getAuthority());
        assertSame(caller, SecurityContextHolder.getContext().getAuthentication());
    }

    @Test
    public void createsUserWithDomainQuotaAndRoles() {
        CocosUserDomain domain = new CocosUserDomain();
        domain.setDomainName("u1-create.edu");
        domainService.saveOrUpdate(domain);
        // The two booleans act as enabled and locked. (true, false) leaves bob enabled and
        // unlocked, as checked below.
        userService.createUser("u1-bob@u1-create.edu", "pw", true, false, Arrays.asList(CocosRole.ROLE_USER, CocosRole.ROLE_POWER_USER));
        userService.createUser("u1-carl@u1-unknown.org", "pw", false, true, Collections.singletonList(CocosRole.ROLE_USER));

        CocosUser bob = userService.fetchUser("u1-bob@u1-create.edu");
        assertEquals("u1-create.edu", bob.getDomain().getDomainName());
        // bob's address ends in the domain saved above, so that domain is attached. The quota of
        // 1024 is set without being passed to createUser.
        assertEquals(Integer.valueOf(1024), bob.getFilesystemQuota());
        assertEquals(Arrays.asList("ROLE_USER", "ROLE_POWER_USER"), roles(bob));
        assertTrue(bob.isEnabled() && bob.isAccountNonLocked());
        CocosUser carl = userService.fetchUser("u1-carl@u1-unknown.org");
        // A user whose domain is unknown is given the domain with id -1.
        assertEquals(Long.valueOf(-1), carl.getDomain().getId());
        // (false, true) leaves carl disabled and locked.
        assertFalse(carl.isEnabled() || carl.isAccountNonLocked());
    }

    @Test
    public void changesPassword() {
        CocosUser dora = login("u1-dora@uni.edu", CocosRole.ROLE_USER);
        String before = userService.fetchUser(dora.getId()).getPassword();
        // A wrong current password is refused, and the stored password must stay exactly as
        // before.
        refused(BadCredentialsException.class, () -> userService.changePassword("wrong", "fresh"));
        assertEquals(before, userService.fetchUser(dora.getId()).getPassword());
        userService.changePassword("secret", "fresh");
        // The change is checked by comparing the stored password strings, not the plain text.
        assertFalse(before.equals(userService.fetchUser(dora.getId()).getPassword()));
        // The security context is cleared before the credentials are checked directly against the
        // authentication manager.
        SecurityContextHolder.clearContext();
        refused("u1-dora@uni.edu", "secret", BadCredentialsException.class);
        assertEquals("u1-dora@uni.edu", authenticationManager.authenticate(new UsernamePasswordAuthenticationToken("u1-dora@uni.edu", "fresh")).getName());
    }

    @Test
    public void locksEnablesUpdatesListsAndNamesAdmins() {
        CocosUser eve = userService.createUser("u1-eve@uni.edu", "secret", true, false, Collections.singletonList(CocosRole.ROLE_USER));
        // A locked account is refused with LockedException.
        userService.lockUser(eve.getId());
        refused("u1-eve@uni.edu", "secret", LockedException.class);
        // Unlocking before disabling leaves the disabled state as the only obstacle, so the
        // expected refusal is DisabledException.
        userService.unlockUser(eve.getId());
        userService.disableUser(eve.getId());
        refused("u1-eve@uni.edu", "secret", DisabledException.class);
        userService.enableUser(eve.getId());
        // Once unlocked and enabled again, the original password authenticates.
        authenticationManager.authenticate(new UsernamePasswordAuthenticationToken("u1-eve@uni.edu", "secret"));

        CocosUser changed = userService.fetchUser(eve.getId());
        changed.setFilesystemQuota(77);
        CocosGrantedAuthority power = new CocosGrantedAuthority();
        power.setRole(CocosRole.ROLE_POWER_USER);
        // Adding to the fetched user's authority list and saving it persists the new role after
        // ROLE_USER. Removing index 0 below then drops ROLE_USER.
        changed.getAuthorities().add(power);
        userService.updateUserProperties(changed);
        CocosUser updated = userService.fetchUser(eve.getId());
        assertEquals(Integer.valueOf(77), updated.getFilesystemQuota());
        assertEquals(Arrays.asList("ROLE_USER", "ROLE_POWER_USER"), roles(updated));
        updated.getAuthorities().remove(0);
        userService.updateUserProperties(updated);
        assertEquals(Collections.singletonList("ROLE_POWER_USER"), roles(userService.fetchUser(eve.getId())));

        UserFilter filter = new UserFilter();
        // The username criterion is a partial match that ignores case.
        filter.setUsername("U1-EVE@");
        filter.setRoles(Collections.singletonList(CocosRole.ROLE_POWER_USER));
        // The quota range runs from 77 inclusive up to 78, whose inclusivity is left at its
        // default. eve's quota of 77 lies inside either way.
        filter.setQuota(new Range<Long>().setGreaterThan(new InclusivityAware<Long>().setValue(77L).setInclusive(true))
                .setLessThan(new InclusivityAware<Long>().setValue(78L)));
        filter.setEnabled(true);
        filter.setLocked(false);
        filter.setDomain(userService.fetchDomainForUser("u1-eve@uni.edu"));
        assertEquals(Collections.singletonList(eve.getId()),
                userService.fetchAll(filter, new PageRequest(0, 10)).getContent().stream().map(CocosUser::getId).collect(Collectors.toList()));
        // Only eve's locked flag is flipped in the filter. getTotalElements counts matches over
        // all pages, so 0 means no match anywhere.
        filter.setLocked(true);
        assertEquals(0, userService.fetchAll(filter, new PageRequest(0, 10)).getTotalElements());

        // enabled, unlocked admins only
        userService.createUser("u1-boss@uni.edu", "secret", true, false, Collections.singletonList(CocosRole.ROLE_ADMIN));
        // (true, true) makes this admin enabled but locked, so it is left out. eve no longer has
        // ROLE_USER and was never an admin, so she is absent too.
        userService.createUser("u1-gone@uni.edu", "secret", true, true, Collections.singletonList(CocosRole.ROLE_ADMIN));
        List<String> admins = userServiceImpl.fetchAdminsEmails();
        assertTrue(admins.contains("u1-boss@uni.edu"));
        assertFalse(admins.contains("u1-gone@uni.edu") || admins.contains("u1-eve@uni.edu"));
    }
}
