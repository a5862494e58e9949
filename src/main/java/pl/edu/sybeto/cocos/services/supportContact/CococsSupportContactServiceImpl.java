/*
 * Stores a support contact and then mails its details, through the "supportMail" template, to the
 * single support address taken from configuration; lookup by id reads a stored contact back.
 */
package pl.edu.sybeto.cocos.services.supportContact;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosSupportContactService;
import pl.edu.sybeto.cocos.services.api.MailSenderService;
import pl.edu.sybeto.cocos.services.api.model.mailMessage.MailReciepient;
import pl.edu.sybeto.cocos.services.api.model.supportContact.CocosSupportContactBase;
import pl.edu.sybeto.cocos.services.database.repositories.SupportContactRepository;

@Service
@Transactional
public class CococsSupportContactServiceImpl implements CocosSupportContactService {

    private static final String SUPPORT_MAIL_TEMPLATE = "supportMail";

    @Autowired
    private SupportContactRepository repository;
    @Autowired
    private MailSenderService mailSender;

    @Value("${cocos.services.support.email}")
    private String supportMail;

    @Override
    public Long handleSupportRequest(CocosSupportContactBase supportContact) {
        // Saved and flushed first so the generated id exists and can go into the mail and the
        // return value. The mail is sent inside the same transaction, so an unchecked exception
        // from sendMail rolls the saved contact back as well.
        supportContact = repository.saveAndFlush(supportContact);
        // The keys of this map are the variable names the mail template receives.
        Map<String, Object> params = new HashMap<>();
        params.put("id", supportContact.getId());
        params.put("subject", supportContact.getSubject());
        params.put("messageBody", supportContact.getMessageBody());
        params.put("email", supportContact.getEmail());
        params.put("exceptionId", supportContact.getExceptionId());
        params.put("type", supportContact.getType());
        mailSender.sendMail(new MailReciepient().setTo(Collections.singletonList(supportMail)), SUPPORT_MAIL_TEMPLATE, params);
        return supportContact.getId();
    }

    public CocosSupportContactBase fetchSupportRequestById(Long id) {
        return repository.findOne(id);
    }
}
