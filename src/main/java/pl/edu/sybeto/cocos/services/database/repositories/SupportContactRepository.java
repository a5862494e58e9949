/*
 * Stores the CocosSupportContactBase type by Long id, using only the inherited CRUD and paging
 * methods.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.supportContact.CocosSupportContactBase;

@Repository
public interface SupportContactRepository extends JpaRepository<CocosSupportContactBase, Long>
{
}
