/*
 * Queues templated mails for delivery.
 */
package pl.edu.sybeto.cocos.services.api;

import java.util.Map;

import pl.edu.sybeto.cocos.services.api.model.mailMessage.CocosMailMessage;
import pl.edu.sybeto.cocos.services.api.model.mailMessage.MailReciepient;

/**
 * Callers pass the recipient, the template's name and the values that fill it; the built message
 * is returned once it is queued.
 */
public interface MailSenderService {

    /**
     * Returns the CocosMailMessage built from the named template and its parameters for the given
     * recipient.
     */
    CocosMailMessage sendMail(MailReciepient recipient, String templateName, Map<String, Object> parameters);
}
