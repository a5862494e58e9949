/*
 * Supplies Hibernate with the current tenant identifier, read from a per-thread holder, falling
 * back to the "public" schema name when the holder is empty or blank.
 */
package pl.edu.sybeto.cocos.services.database.tenant;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.context.spi.CurrentTenantIdentifierResolver;

/**
 * This class is responsible of resolving tenant in multi tenant DB environment
 * It returns default schema {@value TenantConstants#DEFAULT_SCHEMA} if no tenant provided
 *
 */
public class TenantResolver implements CurrentTenantIdentifierResolver {

    private final static String PUBLIC = "public";

    /**
     * Per-thread storage, so each thread sees only the tenant value set on it.
     */
    private final ThreadLocal<String> tenantHolder = new ThreadLocal<>();


    @Override
    public String resolveCurrentTenantIdentifier() {
        String tenant = tenantHolder.get();
        return StringUtils.isBlank(tenant) ? PUBLIC : tenant;
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        return true;
    }

}
