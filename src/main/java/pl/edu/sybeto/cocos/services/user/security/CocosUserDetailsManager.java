/*
 * JPA-backed UserDetailsManager over CocosUser: users are looked up by username and saved with
 * their authorities (cascaded). Passwords arrive already encoded.
 */
package pl.edu.sybeto.cocos.services.user.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.provisioning.UserDetailsManager;

import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.database.repositories.CocosUserRepository;

/**
 * Answers Spring Security's user lookups and changes directly from CocosUserRepository, finding a
 * CocosUser by username or saving the given one. changePassword takes the username from the
 * current SecurityContext authentication and loads the user through loadUserByUsername before
 * saving it.
 */
public class CocosUserDetailsManager implements UserDetailsManager {

    @Autowired
    private CocosUserRepository repository;

    @Override
    public CocosUser loadUserByUsername(String username) {
        CocosUser user = repository.findOneByUsername(username);
        if (user == null) {
            // Spring Security's contract is to throw for an unknown name, never to return null;
            // changePassword depends on this too, so a missing current user surfaces as
            // UsernameNotFoundException.
            throw new UsernameNotFoundException(username);
        }
        return user;
    }

    @Override
    public void createUser(UserDetails user) {
        // Any UserDetails that is not a CocosUser fails here with ClassCastException. createUser
        // and updateUser both just save, so neither checks whether the user already exists.
        repository.save((CocosUser) user);
    }

    @Override
    public void updateUser(UserDetails user) {
        repository.save((CocosUser) user);
    }

    @Override
    public void deleteUser(String username) {
        CocosUser user = repository.findOneByUsername(username);
        // Deleting an unknown username does nothing rather than failing.
        if (user != null) {
            repository.delete(user);
        }
    }

    /**
     * Sets the current user's password; the old one is checked by the caller.
     */
    @Override
    public void changePassword(String oldPassword, String newPassword) {
        CocosUser user = loadUserByUsername(SecurityContextHolder.getContext().getAuthentication().getName());
        user.setPassword(newPassword);
        repository.save(user);
    }

    @Override
    public boolean userExists(String username) {
        return repository.findOneByUsername(username) != null;
    }
}
