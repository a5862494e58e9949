/*
 * Reads configuration metadata (the implementation's methods are reached through class proxies).
 */
package pl.edu.sybeto.cocos.services.api;

public interface CocosConfigurationMetadataService {
}
