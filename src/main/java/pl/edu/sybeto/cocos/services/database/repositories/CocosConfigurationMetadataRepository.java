/*
 * Spring Data JPA repository for CocosConfigurationMetadata with Long ids, plus a lookup by name.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfigurationMetadata;

@Repository
public interface CocosConfigurationMetadataRepository extends JpaRepository<CocosConfigurationMetadata, Long>
{
    /**
     * Returns the entity whose name matches exactly, or null when none does; more than one match
     * raises an exception.
     */
    CocosConfigurationMetadata findByName(String name);
}
