/*
 * A support request is stored and mailed to the support address.
 */
package pl.edu.sybeto.cocos.services.supportContact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.icegreen.greenmail.util.GreenMailUtil;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.CocosSupportContactService;
import pl.edu.sybeto.cocos.services.api.model.supportContact.CocosSupportContactBase;

/**
 * Runs against the shared test context, which records outgoing mail so the support message can be
 * read back and checked.
 */
public class CocosSupportContactServiceTest extends CocosServicesTestBase {

    @Autowired
    private CocosSupportContactService supportService;

    /**
     * The implementation is injected alongside the interface because the stored request is read
     * back through its fetchSupportRequestById.
     */
    @Autowired
    private CococsSupportContactServiceImpl supportServiceImpl;

    @Test
    public void storedAndMailedToSupport() throws Exception {
        CocosSupportContactBase request = new CocosSupportContactBase();
        request.setSubject("u2 download broken");
        request.setMessageBody("The CSV is empty");
        request.setEmail("u2-support@uni.edu");
        request.setExceptionId("E-42");
        request.setType("BUG");
        // The returned id is used twice below: to read the stored request back and to build the
        // expected mail subject.
        Long id = supportService.handleSupportRequest(request);
        assertEquals("The CSV is empty", supportServiceImpl.fetchSupportRequestById(id).getMessageBody());
        // The subject joins the id and the request subject; for example, id 7 gives "Support
        // request 7: u2 download broken".
        String subject = "Support request " + id + ": u2 download broken";
        // The message may not have arrived yet when handleSupportRequest returns, so the test
        // waits for a mail with that subject before reading it.
        await("support mail", () -> receivedMail(subject) != null);
        MimeMessage mail = receivedMail(subject);
        assertEquals("support@localhost", GreenMailUtil.getAddressList(mail.getAllRecipients()));
        String body = GreenMailUtil.getBody(mail);
        // The body must carry the sender's address after "From: ", the exception id and the user's
        // text.
        assertTrue(body.contains("From: u2-support@uni.edu") && body.contains("E-42") && body.contains("The CSV is empty"));
    }
}
