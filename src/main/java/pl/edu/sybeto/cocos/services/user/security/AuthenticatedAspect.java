/*
 * Runs any method carrying Authenticated, or any method of a class carrying it, under a temporary
 * anonymous authentication that holds the annotation's role, then puts back whatever
 * authentication was set before. The class-level advice hands off to the method-level advice, and
 * its pointcut skips methods that have their own annotation, so only one advice applies to each
 * call.
 */
package pl.edu.sybeto.cocos.services.user.security;

import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class AuthenticatedAspect {

    private static final String KEY = "KEY";
    private static final String PRINCIPAL = "PRINCIPAL";


    /**
     * The annotation on a class applies to its methods; one on the method itself wins.
     */
    @Around("@within(authenticated) && !@annotation(pl.edu.sybeto.cocos.services.user.security.Authenticated)")
    public Object runAsType(ProceedingJoinPoint executionJoinPoint, Authenticated authenticated) throws Throwable {
        return runAs(executionJoinPoint, authenticated);
    }

    @Around("@annotation(authenticated)")
    public Object runAs(ProceedingJoinPoint executionJoinPoint,
                        Authenticated authenticated) throws Throwable {
        // Saved before it is overwritten so the finally block can restore it; it may be null.
        Authentication currentAuthentication = SecurityContextHolder.getContext()
                .getAuthentication();
        try {
            SecurityContextHolder.getContext().setAuthentication(
                    new AnonymousAuthenticationToken(KEY, PRINCIPAL, Arrays.asList(
                    new SimpleGrantedAuthority(authenticated.role()))));
            return executionJoinPoint.proceed();
        } finally {
            // Runs even when proceed throws, so the granted role never outlives the call.
            SecurityContextHolder.getContext().setAuthentication(currentAuthentication);
        }
    }
}
