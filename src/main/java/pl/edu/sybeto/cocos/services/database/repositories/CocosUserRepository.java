/*
 * Spring Data JPA repository for CocosUser accounts, with Specification filtering, a username
 * lookup and a role-based search.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;

@Repository
public interface CocosUserRepository extends JpaRepository<CocosUser, Long>, JpaSpecificationExecutor<CocosUser>
{
    /**
     * Exact username match; null when no such account exists.
     */
    CocosUser findOneByUsername(String username);

    /**
     * JPQL joins each CocosGrantedAuthority to its user and keeps the users whose authority equals
     * the role bound to the :authority parameter.
     */
    @Query("SELECT user FROM CocosGrantedAuthority a join a.user user WHERE a.authority = :authority")
    List<CocosUser> findByAuthority(@Param("authority") CocosRole role);
}
