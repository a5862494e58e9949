/*
 * Persists mail messages and passes newly created ones to the sender by event. Creating a message
 * saves it and registers a hook that publishes a CocosMailSendEvent with its id only after the
 * surrounding transaction commits, so the listener that reloads the message by id can find the
 * row. Updates run in their own transaction, so a status change commits apart from any transaction
 * the caller holds.
 */
package pl.edu.sybeto.cocos.services.mailSender;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import pl.edu.sybeto.cocos.services.api.model.mailMessage.CocosMailMessage;
import pl.edu.sybeto.cocos.services.api.model.mailMessage.MailMessageStatus;
import pl.edu.sybeto.cocos.services.api.model.mailMessage.MailReciepient;
import pl.edu.sybeto.cocos.services.database.repositories.CocosMailMessageRepository;

@Component
@Transactional
public class MailMessageDaoImpl implements MailMessageDao {

    @Autowired
    protected ApplicationEventPublisher eventPublisher;

    @Autowired
    private CocosMailMessageRepository mailRespository;

    @Override
    public CocosMailMessage saveMail(MailReciepient recipient, String templateName, Map<String, Object> parameters) {
        CocosMailMessage mailMessage = new CocosMailMessage();
        mailMessage.setRecipient(recipient);
        mailMessage.setTemplateName(templateName);
        mailMessage.setParameters(parameters);
        // Flushed at once so the generated id is set before it is captured for the event.
        mailMessage = mailRespository.saveAndFlush(mailMessage);
        // Registration needs active transaction synchronization, which the class-level
        // @Transactional provides; on rollback afterCommit never runs and no event is published.
        processMail(mailMessage);
        return mailMessage;
    }

    /**
     * REQUIRES_NEW suspends any caller transaction and commits this update on its own.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public CocosMailMessage saveMail(CocosMailMessage mailMessage) {
        return mailRespository.saveAndFlush(mailMessage);
    }

    @Override
    public CocosMailMessage fetchMailMessage(Long mailMessageId) {
        return mailRespository.findOne(mailMessageId);
    }


    private void processMail(final CocosMailMessage mailMessage) {
    	        TransactionSynchronizationManager.registerSynchronization(
    	            new TransactionSynchronizationAdapter() {
    	                @Override
    	                public void afterCommit() {
    	                    eventPublisher.publishEvent(new CocosMailSendEvent(mailMessage.getId()));
    	                }
    	        });

    }

    /**
     * NEW messages are those not yet marked SENT or ERROR; the sender delivers them again on
     * context refresh.
     */
    @Override
    public List<CocosMailMessage> fetchNewMailMessages() {
        return mailRespository.findByStatus(MailMessageStatus.NEW);
    }
}
