/*
 * Spring Data JPA repository for ConfirmableActionRequest entities, with a lookup by token.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.ConfirmableActionRequest;

@Repository
public interface ConfirmableActionRepository extends JpaRepository<ConfirmableActionRequest, Long> {

    /**
     * Exact token match; null for an unknown token.
     */
    ConfirmableActionRequest findOneByToken(String token);
}
