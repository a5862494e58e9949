/*
 * Spring Data JPA repository for CocosUserTable metadata, with lookups by owner and simulation or
 * by owner and name.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosUserTable;

public interface CocosUserTableRepository extends JpaRepository<CocosUserTable, Long>{

    /**
     * All tables owned by the user in that simulation; an empty list if none.
     */
    List<CocosUserTable> findByOwnerAndSimulation(CocosUser user, CocosSimulation simulation);

    /**
     * One owner's table by exact name, or null; duplicates throw an exception.
     */
    CocosUserTable findByOwnerAndName(CocosUser owner, String name);
}
