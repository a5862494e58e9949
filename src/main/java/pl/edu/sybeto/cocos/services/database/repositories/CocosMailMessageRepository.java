/*
 * Spring Data JPA repository for CocosMailMessage entities with Long ids, plus a lookup by status.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.mailMessage.CocosMailMessage;
import pl.edu.sybeto.cocos.services.api.model.mailMessage.MailMessageStatus;

@Repository
public interface CocosMailMessageRepository extends JpaRepository<CocosMailMessage, Long>
{
    /**
     * Returns the messages in the given status, unpaged and in no set order; an empty list when
     * none match.
     */
    List<CocosMailMessage> findByStatus(MailMessageStatus status);
}
