/*
 * Actions confirmed through a token mailed to the requester.
 */
package pl.edu.sybeto.cocos.services.api;

import java.util.Map;

import pl.edu.sybeto.cocos.services.api.model.ConfirmableActionRequest;

public interface ConfirmableActionService {

    void sendRequest(ConfirmableActionType actionType, String email, Map<String, String> parameters);

    ConfirmableActionRequest resolveRequest(String token);

    void invalidateAction(String token);
}
