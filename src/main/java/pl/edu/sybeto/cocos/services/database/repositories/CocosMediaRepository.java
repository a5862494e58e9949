/*
 * Spring Data JPA repository for CocosMedia with Long ids, Specification filtering and a name
 * lookup.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

import pl.edu.sybeto.cocos.services.api.model.media.CocosMedia;

public interface CocosMediaRepository extends JpaSpecificationExecutor<CocosMedia>, JpaRepository<CocosMedia, Long>
{
    /**
     * Derived query on the exact name; yields null when no media has it.
     */
    CocosMedia getByName(String name);
}
