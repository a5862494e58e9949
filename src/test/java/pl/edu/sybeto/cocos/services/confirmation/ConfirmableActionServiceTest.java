/*
 * Confirmable actions through the real context: sendRequest stores the request and mails the link
 * with its token (received by the test SMTP server), resolveRequest finds it by that token and
 * invalidateAction disables it.
 */
package pl.edu.sybeto.cocos.services.confirmation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.icegreen.greenmail.util.GreenMailUtil;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.ConfirmableActionService;
import pl.edu.sybeto.cocos.services.api.ConfirmableActionType;
import pl.edu.sybeto.cocos.services.api.model.ConfirmableActionRequest;

/**
 * Follows one registration confirmation from start to end. The test sends the request and waits
 * for the mail, takes the token from the link in the mail body, then resolves the token,
 * invalidates it and resolves it again.
 */
public class ConfirmableActionServiceTest extends CocosServicesTestBase {

    @Autowired
    private ConfirmableActionService actionService;

    @Test
    public void mailsTokenResolvesAndInvalidates() throws Exception {
        actionService.sendRequest(ConfirmableActionType.REGISTRATION, "u1-confirm@uni.edu", Collections.singletonMap("name", "Ola"));
        // The mail may arrive after sendRequest returns, so the test polls for it instead of
        // reading the inbox once.
        await("the confirmation mail", () -> receivedMail("Confirm your registration") != null);
        MimeMessage mail = receivedMail("Confirm your registration");
        assertEquals("u1-confirm@uni.edu", mail.getAllRecipients()[0].toString());
        String body = GreenMailUtil.getBody(mail);
        // The token is captured as 36 hex digits and dashes, the shape of a textual UUID. The URL
        // prefix has to match the link in the template exactly, or find() fails and the body is
        // shown.
        Matcher link = Pattern.compile("http://localhost:8080/portal/#/confirm/([0-9a-f-]{36})").matcher(body);
        assertTrue(body, link.find());

        ConfirmableActionRequest request = actionService.resolveRequest(link.group(1));
        assertEquals(ConfirmableActionType.REGISTRATION, request.getActionName());
        assertEquals("Ola", request.getParameters().get("name"));
        assertTrue(request.isEnabled());
        actionService.invalidateAction(link.group(1));
        // An invalidated token still resolves, but to a disabled request; an unknown token
        // resolves to null instead.
        assertFalse(actionService.resolveRequest(link.group(1)).isEnabled());
        assertNull(actionService.resolveRequest("u1-no-such-token"));
    }
}
