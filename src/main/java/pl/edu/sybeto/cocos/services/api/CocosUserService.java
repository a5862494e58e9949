/*
 * Users: the current principal, creation, lookup, locking and properties.
 */
package pl.edu.sybeto.cocos.services.api;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.Authentication;

import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.CocosUserDomain;
import pl.edu.sybeto.cocos.services.api.utils.filter.UserFilter;

/**
 * authenticate has the shape of AuthenticationProvider.authenticate, and the configuration hands
 * CocosUserServiceImpl to the ProviderManager as its only provider. Locking and enabling each have
 * an undo, both by user id, and users are fetched by username or by id.
 */
public interface CocosUserService {

    CocosUser getCurrentUser();

    /**
     * A new user gets its enabled and locked flags and its roles at creation.
     */
    CocosUser createUser(String username, String password, boolean enabled, boolean locked, List<CocosRole> roles);

    CocosUserDomain fetchDomainForUser(String username);

    /**
     * Takes the old password along with the new one and returns the user.
     */
    CocosUser changePassword(String oldPassword, String newPassword);

    void unlockUser(Long userId);

    void lockUser(Long userId);

    boolean userExists(String username);

    CocosUser fetchUser(String username);

    CocosUser fetchUser(Long userId);

    Authentication authenticate(Authentication authentication);

    void disableUser(Long userId);

    void enableUser(Long userId);

    void updateUserProperties(CocosUser updatedUser);

    Page<CocosUser> fetchAll(UserFilter filter, Pageable pageable);
}
