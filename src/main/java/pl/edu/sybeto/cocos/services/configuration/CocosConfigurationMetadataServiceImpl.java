/*
 * Gives admins read access to configuration metadata by delegating to the metadata repository.
 * Both methods carry @Secured for ROLE_ADMIN, so callers without that role are refused before any
 * query runs.
 */
package pl.edu.sybeto.cocos.services.configuration;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosConfigurationMetadataService;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfigurationMetadata;
import pl.edu.sybeto.cocos.services.database.repositories.CocosConfigurationMetadataRepository;

@Service
@Transactional
public class CocosConfigurationMetadataServiceImpl implements CocosConfigurationMetadataService {

    @Autowired
    private CocosConfigurationMetadataRepository repository;

    @Secured({ "ROLE_ADMIN" })
    public CocosConfigurationMetadata fetchMetadata(String configurationName) {
        // The name is matched exactly as given. For a single-entity return, Spring Data yields
        // null when no row has that name.
        return repository.findByName(configurationName);
    }

    @Secured({ "ROLE_ADMIN" })
    public List<CocosConfigurationMetadata> fetchAllMetadata() {
        return repository.findAll();
    }
}
