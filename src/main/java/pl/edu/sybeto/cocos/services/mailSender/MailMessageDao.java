/*
 * Storage contract for outgoing mail: create a message from recipient, template and parameters,
 * load it by id, update it, and list those still NEW.
 */
package pl.edu.sybeto.cocos.services.mailSender;

import java.util.List;
import java.util.Map;

import pl.edu.sybeto.cocos.services.api.model.mailMessage.CocosMailMessage;
import pl.edu.sybeto.cocos.services.api.model.mailMessage.MailReciepient;

public interface MailMessageDao {

    CocosMailMessage saveMail(MailReciepient recipient, String templateName, Map<String, Object> parameters);

    CocosMailMessage fetchMailMessage(Long mailMessageId);

    CocosMailMessage saveMail(CocosMailMessage mailMessage);

    List<CocosMailMessage> fetchNewMailMessages();

}
