/*
 * Creates, looks up and disables one-time confirmation requests keyed by a random UUID token, and
 * mails that token with a link to the requester. sendRequest stores an enabled request and then
 * sends the mail template named by the action type's definition. resolveRequest and
 * invalidateAction later find the request again by its token. The action map and the two URL parts
 * come from required setters and must be set before a request is sent, and every public method
 * runs in a transaction.
 */
package pl.edu.sybeto.cocos.services.confirmation;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.ConfirmableActionService;
import pl.edu.sybeto.cocos.services.api.ConfirmableActionType;
import pl.edu.sybeto.cocos.services.api.MailSenderService;
import pl.edu.sybeto.cocos.services.api.model.ConfirmableActionDefinition;
import pl.edu.sybeto.cocos.services.api.model.ConfirmableActionRequest;
import pl.edu.sybeto.cocos.services.api.model.mailMessage.MailReciepient;
import pl.edu.sybeto.cocos.services.database.repositories.ConfirmableActionRepository;

@Transactional
public class ConfirmableActionServiceImpl implements ConfirmableActionService {

    /**
     * Maps each action type to its definition, which supplies the mail template name, so every
     * type passed to sendRequest needs an entry here.
     */
    private Map<ConfirmableActionType, ConfirmableActionDefinition> actionsMap;

    private String actionUrlSuffix;

    private String actionUrlPrefix;

    @Autowired
    private ConfirmableActionRepository repository;

    @Autowired
    private MailSenderService mailSender;

    @Override
    public void sendRequest(ConfirmableActionType actionType, String email, Map<String, String> parameters) {
        ConfirmableActionDefinition actionDef = actionsMap.get(actionType);
        String token = UUID.randomUUID().toString();
        ConfirmableActionRequest request = new ConfirmableActionRequest();
        request.setActionName(actionType);
        request.setCreationDate(new Date());
        request.setEnabled(true);
        request.setToken(token);
        request.setParameters(parameters);
        // Flushes the stored request so its row is written before the mail carrying its token is
        // sent.
        repository.saveAndFlush(request);

        // The mail model is a copy of the caller's parameters plus token and actionLink, and these
        // two keys override any caller entries with the same names.
        Map<String, Object> params = new HashMap<>(parameters);
        params.put("token", token);
        params.put("actionLink", buildConfirmationLink(token));
        mailSender.sendMail(new MailReciepient()
                .setTo(Collections.singletonList(email)), actionDef.getEmailTemplateName(), params);
    }

    /**
     * Joins the parts with no separator added: prefix "/app", suffix "/confirm/" and token "abc"
     * give "/app/confirm/abc".
     */
    protected String buildConfirmationLink(String token) {
        return actionUrlPrefix + actionUrlSuffix + token;
    }

    @Override
    public ConfirmableActionRequest resolveRequest(String token) {
        return repository.
                findOneByToken(token);
    }

    @Override
    public void invalidateAction(String token) {
        ConfirmableActionRequest request = resolveRequest(token);
        // The request is kept and only marked disabled, not deleted; an unknown token has none.
        if (request != null) {
            request.setEnabled(false);
            repository.saveAndFlush(request);
        }

    }

    @Required
    public void setActionsMap(Map<ConfirmableActionType, ConfirmableActionDefinition> actionsMap) {
        this.actionsMap = actionsMap;
    }
    @Required
    public void setActionUrlSuffix(String actionUrlSuffix) {
        this.actionUrlSuffix = actionUrlSuffix;
    }
    @Required
    public void setActionUrlPrefix(String actionUrlPrefix) {
        this.actionUrlPrefix = actionUrlPrefix;
    }
}
