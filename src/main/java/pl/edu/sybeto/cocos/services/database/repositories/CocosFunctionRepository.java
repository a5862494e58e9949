/*
 * Spring Data JPA repository for CocosFunction entities with Long ids, exposing only the inherited
 * CRUD and paging methods.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.jpa.repository.JpaRepository;

import pl.edu.sybeto.cocos.services.api.model.metadata.CocosFunction;

public interface CocosFunctionRepository extends JpaRepository<CocosFunction, Long> {
}
