/*
 * Stores and loads CocosAccessRequest entities by Long id, offering inherited CRUD, paging and
 * Specification-based filtering with no queries of its own.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.CocosAccessRequest;

@Repository
public interface CocosAccessRequestRepository extends JpaRepository<CocosAccessRequest, Long>,
        JpaSpecificationExecutor<CocosAccessRequest>
{

}
