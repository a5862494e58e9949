/*
 * Reads configuration values by descriptor.
 */
package pl.edu.sybeto.cocos.services.api;

import java.util.List;

import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;

public interface CocosConfigurationService {

    /**
     * The value of the best fitting configuration, or null.
     */
    <T> T fetchConfiguration(ConfigurationDescriptor descriptor, Class<T> clz);

    /**
     * Every configuration matching the set fields of the descriptor.
     */
    <T> List<CocosConfiguration<T>> fetchAllConfigurations(ConfigurationDescriptor descriptor, Class<T> clz);

    /**
     * Configurations matching the descriptor's set fields or holding the empty value there.
     */
    <T> List<CocosConfiguration<T>> fetchExpandedConfigurations(ConfigurationDescriptor descriptor, Class<T> clz);
}
