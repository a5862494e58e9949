/*
 * Resolves stored configurations for a descriptor by gradually relaxing its criteria, lists and
 * pages them for admins, and saves or removes them. Descriptor lookups build a
 * CocosConfigurationSpecification and query the repository, and the three descriptor-based fetches
 * are cached. Save and remove clear every entry of those caches. Saving also reads the matching
 * metadata and registers a hook that publishes a save event only after the transaction commits.
 * Calls to fetchConfiguration pass through ConfigurationDescriptorAspect, which may first add the
 * current user.
 */
package pl.edu.sybeto.cocos.services.configuration;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import pl.edu.sybeto.cocos.services.api.CocosConfigurationService;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfigurationMetadata;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;
import pl.edu.sybeto.cocos.services.api.model.configuration.events.CocosConfigurationSaveEvent;
import pl.edu.sybeto.cocos.services.api.utils.filter.ConfigurationFilter;
import pl.edu.sybeto.cocos.services.configuration.specification.CocosConfigurationSpecification;
import pl.edu.sybeto.cocos.services.database.repositories.CocosConfigurationMetadataRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosConfigurationRepository;
import pl.edu.sybeto.cocos.services.database.specification.ConfigurationFilterSpecification;

/**
 * Obtains {@link CocosConfiguration} according to {@link ConfigurationDescriptor}.
 * According to <code>descriptor</code> implementation fetches best suited configuration in the following way:
 * <li>fetches configuration with all relations defined</li>
 * <li>if not found fetches configuration without <code>descriptor.secondary</code> relation</li>
 * <li>if not found fetches configuration without <code>descriptor.primary</code> relation</li>
 * <li>if not found fetches configuration with only <code>descriptor.configurationName</code> defined</li>
 * <li>if still not found and <code>descriptor.user</code> is set, repeats the above without
 * <code>descriptor.user</code> relation</li>
 * 
 */
@Service
@Transactional
public class CocosConfigurationServiceImpl implements CocosConfigurationService {

    @Autowired
    private CocosConfigurationRepository repository;

    @Autowired
    private CocosConfigurationMetadataRepository metadataRepository;

    @Autowired
    protected ApplicationEventPublisher eventPublisher;

    /**
     * See {@link CocosConfigurationService#fetchConfiguration(ConfigurationDescriptor, Class)}.
     */
    @Override
    @Cacheable("fetchConfiguration")
    public <T> T fetchConfiguration(final ConfigurationDescriptor baseDescriptor, Class<T> clz) {
        // clz plays no part in the lookup; it only fixes T. As a method parameter it still becomes
        // part of the default cache key.
        final Optional<CocosConfiguration<T>> result = fetchCocosConfiguration(baseDescriptor);
        // When nothing matches at any fallback level, the caller gets null rather than an empty
        // Optional.
        return result.isPresent() ? result.get().getConfiguration() : null;
    }

    /**
     * Fetches the best fitting configuration, falling back to configurations without user when none is found.
     */
    public <T> Optional<CocosConfiguration<T>> fetchCocosConfiguration(final ConfigurationDescriptor baseDescriptor) {
        CocosConfiguration<?> result = findBestFittingConfiguration(baseDescriptor);
        // The user-less retry happens only when the descriptor named a user. A descriptor without
        // a user gets a single search pass.
        if (result == null && baseDescriptor.getUser() != null) {
            // Cloning leaves the caller's descriptor, which also serves as a cache key, unchanged.
            ConfigurationDescriptor descriptor = baseDescriptor.clone().setUser(null);
            result = findBestFittingConfiguration(descriptor);
        }

        if (result == null) {
            return Optional.empty();
        }

        // The cast is unchecked: the stored configuration's type is not compared with T here, so a
        // mismatch surfaces only where the caller uses the value.
        return Optional.of((CocosConfiguration<T>) result);
    }

    /**
     * Tries at most four queries and stops at the first match. For name N, primary P and secondary
     * S it tries (N,P,S), then (N,P,-), then (N,-,S), then (N,-,-). Here '-' means the column must
     * equal NULL_EMPTY_VALUE_EQUIVALENT, because the specification keeps forceNull on.
     */
    private CocosConfiguration<?> findBestFittingConfiguration(final ConfigurationDescriptor baseDescriptor) {
        ConfigurationDescriptor descriptor = baseDescriptor.clone();
        CocosConfiguration<?> result = repository.findOne(new CocosConfigurationSpecification(descriptor));

        // The descriptor still holds the base values at this point, so this tests the caller's
        // secondary.
        if (result == null && descriptor.getSecondary() != null) {
            descriptor = baseDescriptor.clone().setSecondary(null);
            result = repository.findOne(new CocosConfigurationSpecification(descriptor));
        }

        if (result == null && descriptor.getPrimary() != null) {
            // Cloning from the base restores the secondary while dropping the primary, so this
            // step ignores the previous one.
            descriptor = baseDescriptor.clone().setPrimary(null);
            result = repository.findOne(new CocosConfigurationSpecification(descriptor));
        }

        // Runs whenever nothing has matched so far, clearing both relations and keeping only name
        // and user.
        if (result == null) {
            descriptor = baseDescriptor.clone().setPrimary(null).setSecondary(null);
            result = repository.findOne(new CocosConfigurationSpecification(descriptor));
        }
        // With a specification, findOne expects at most one matching row. Spring Data raises an
        // exception when several rows match.
        return result;
    }

    @Override
    @Cacheable("fetchAllConfigurations")
    public <T> List<CocosConfiguration<T>> fetchAllConfigurations(ConfigurationDescriptor descriptor, Class<T> clz) {
        // With forceNull off, a null name, primary or secondary matches any value, while the user
        // rule still applies. For example, a descriptor with only name N and no user returns every
        // user-less N configuration, whatever its primary and secondary.
        return (List) repository.findAll(new CocosConfigurationSpecification(descriptor).setForceNull(false));
    }

    /**
     * See {@link CocosConfigurationService#fetchExpandedConfigurations(ConfigurationDescriptor, Class)}.
     */
    @Override
    @Cacheable("fetchExpandedConfigurations")
    public <T> List<CocosConfiguration<T>> fetchExpandedConfigurations(ConfigurationDescriptor descriptor, Class<T> clz) {
        // Each set field matches either its own value or NULL_EMPTY_VALUE_EQUIVALENT, so primary=P
        // returns rows with primary P as well as rows without one. Null fields still require
        // NULL_EMPTY_VALUE_EQUIVALENT.
        return (List) repository.findAll(new CocosConfigurationSpecification(descriptor).setAllowNullAsAlternative(true));
    }

    /**
     * Fetches a page of configurations matching the given filter.
     */
    @Secured({ "ROLE_ADMIN" })
    public Page<CocosConfiguration<?>> fetchAll(ConfigurationFilter filter, Pageable pageable) {
        Specification<CocosConfiguration<?>> specification = new ConfigurationFilterSpecification(filter);
        return repository.findAll(specification, pageable);
    }

    /**
     * Fetches the configuration with the given id.
     */
    @Secured({ "ROLE_ADMIN" })
    public CocosConfiguration<?> fetchById(Long configurationId) {
        // Lookup by id bypasses the caches and the fallback chain.
        return repository.findOne(configurationId);
    }

    @Secured({ "ROLE_ADMIN" })
    @CacheEvict(cacheNames = { "fetchConfiguration", "fetchAllConfigurations", "fetchExpandedConfigurations" }, allEntries = true)
    public CocosConfiguration<?> save(CocosConfiguration<?> conf) {
        CocosConfigurationMetadata metadata = metadataRepository.findByName(conf.getName());
        // The hook is registered before saving, but it fires only after commit. It needs the
        // active transaction synchronization that the class-level @Transactional provides.
        publishEvent(conf, metadata);
        // Returns the entity from saveAndFlush, which may be a different instance from conf.
        return repository.saveAndFlush(conf);
    }

    @Secured({ "ROLE_ADMIN" })
    @CacheEvict(cacheNames = { "fetchConfiguration", "fetchAllConfigurations", "fetchExpandedConfigurations" }, allEntries = true)
    public void remove(Long configurationId) {
        // Unlike save, removal publishes no event.
        repository.delete(configurationId);
    }

    /**
     * Publishes a {@link CocosConfigurationSaveEvent} once the current transaction has been committed.
     * 
     * @param conf
     *            saved configuration.
     * @param metadata
     *            metadata of the saved configuration.
     */
    protected void publishEvent(final CocosConfiguration<?> conf, final CocosConfigurationMetadata metadata) {
        // Without an active transaction synchronization, Spring rejects this registration with an
        // IllegalStateException.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCommit() {
                // afterCommit runs only when the transaction commits, so a rolled-back save
                // publishes nothing.
                eventPublisher.publishEvent(new CocosConfigurationSaveEvent(conf, metadata));
            }

        });
    }

}
