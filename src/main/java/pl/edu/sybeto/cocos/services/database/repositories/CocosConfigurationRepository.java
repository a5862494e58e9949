/*
 * Loads and saves CocosConfiguration entities of any type argument by Long id; the wildcard lets
 * one repository store and filter, with Specifications, configurations of differing value types.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;

@Repository
public interface CocosConfigurationRepository extends JpaRepository<CocosConfiguration<?>, Long>,
        JpaSpecificationExecutor<CocosConfiguration<?>>
{
}
