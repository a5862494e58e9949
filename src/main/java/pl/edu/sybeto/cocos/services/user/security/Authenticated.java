package pl.edu.sybeto.cocos.services.user.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Provides an injection point for user authentication. Allows
 * other components to run as an authenticated principal with the given role.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface Authenticated {

    /**
     *
     * @return authenticated principal role
     */
    String role() default "ROLE_SYSTEM";
}
