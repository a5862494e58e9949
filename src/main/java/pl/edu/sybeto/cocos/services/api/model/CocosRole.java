/*
 * Roles a principal can hold, most privileged first: the queue takes a user's lowest ordinal.
 */
package pl.edu.sybeto.cocos.services.api.model;

import java.util.Arrays;
import java.util.List;

public enum CocosRole {
    ROLE_ADMIN, ROLE_POWER_USER, ROLE_USER, ROLE_ANONYMOUS;

    /**
     * Roles that registered users can be given.
     */
    public static List<CocosRole> getUserRoles() {
        return Arrays.asList(ROLE_ADMIN, ROLE_POWER_USER, ROLE_USER);
    }
}
