/*
 * Holds the schema name used when there are no separate tenants.
 */
package pl.edu.sybeto.cocos.services.database.tenant;

/**
 * Default values for tables schemas for non-multi tenant deployments
 */
public interface TenantConstants {
    String DEFAULT_SCHEMA = "public";
}
