/*
 * Works on the CocosUserQueryBase type, so lookups through the base return its mapped subtypes,
 * and adds Specification filtering plus two lookups scoped to one user.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQueryBase;

@Repository
public interface CocosUserQueryRepository extends JpaSpecificationExecutor<CocosUserQueryBase>,
        JpaRepository<CocosUserQueryBase, Long>
{
    /**
     * The user's queries whose status is among the varargs, in no set order.
     */
    List<CocosUserQueryBase> findByUserAndStatusIn(
            CocosUser user,
            CocosQueryStatus... statuses
    );

    /**
     * Fetches by id only when the query belongs to the given user, else null, so an id owned by
     * another user yields nothing.
     */
    CocosUserQueryBase findByUserAndId(CocosUser user, Long id);
}
