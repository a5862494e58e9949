/*
 * Spring Data JPA repository for CocosTable entities with Long ids, using only inherited methods.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.jpa.repository.JpaRepository;

import pl.edu.sybeto.cocos.services.api.model.metadata.CocosTable;

public interface CocosTableRepository extends JpaRepository<CocosTable, Long> {

}
