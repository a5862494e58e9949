/*
 * Around advice on fetchConfiguration that fills in the current user when the descriptor has none.
 * The service then prefers that user's configurations and falls back to user-less ones. With order
 * 0, the advice wraps any inner advice that has a higher order value, so that advice sees the
 * substituted descriptor.
 */
package pl.edu.sybeto.cocos.services.configuration;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosUserService;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;

/**
 * Sets the current user on the {@link ConfigurationDescriptor} passed to
 * CocosConfigurationService#fetchConfiguration(ConfigurationDescriptor, Class) when no user is given.
 *
 */
@Aspect
@Component
@Order(0)
public class ConfigurationDescriptorAspect {

    @Autowired
    private CocosUserService userService;

    @Around("execution(* pl.edu.sybeto.cocos.services.api.CocosConfigurationService.fetchConfiguration(pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor, Class)) ")
    public Object callFetch(ProceedingJoinPoint pjp) throws Throwable {
        Object[] args = pjp.getArgs();
        // Per the pointcut, the first argument is the descriptor and the second is the class.
        ConfigurationDescriptor descriptor = (ConfigurationDescriptor) args[0];
        if (descriptor.getUser() == null) {
            try {
                // If there is no authenticated user, the user service may throw an authentication
                // or access-denied exception. The catch below absorbs it and the code falls
                // through to the unchanged call.
                CocosUser currentUser = userService.getCurrentUser();
                // A clone is used so the caller's descriptor keeps its null user.
                ConfigurationDescriptor descriptorWithUser = descriptor.clone().setUser(currentUser);
                // proceed sits inside the try, so an AuthenticationException or
                // AccessDeniedException thrown by the target also lands in the catch. The call
                // then runs again with the original arguments.
                return pjp.proceed(new Object[] { descriptorWithUser, args[1] });
            } catch (AuthenticationException | AccessDeniedException e) {
                // no current user, proceed with the original descriptor
            }
        }
        return pjp.proceed(pjp.getArgs());
    }
}
