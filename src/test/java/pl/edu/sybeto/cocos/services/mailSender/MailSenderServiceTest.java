/*
 * A mail is stored, sent to the SMTP server only after its transaction commits, retried on
 * send failures, then marked SENT or ERROR; messages still NEW are sent at start.
 */
package pl.edu.sybeto.cocos.services.mailSender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.icegreen.greenmail.util.GreenMailUtil;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.MailSenderService;
import pl.edu.sybeto.cocos.services.api.model.mailMessage.CocosMailMessage;
import pl.edu.sybeto.cocos.services.api.model.mailMessage.MailMessageStatus;
import pl.edu.sybeto.cocos.services.api.model.mailMessage.MailReciepient;

/**
 * Extends the shared services test base, from which await, receivedMail, login and userService are
 * inherited; the tests read stored mails through the DAO to watch the status that the sender
 * changes after sendMail has already returned.
 */
public class MailSenderServiceTest extends CocosServicesTestBase {

    @Autowired
    private MailSenderService mailSenderService;

    @Autowired
    private MailMessageDao dao;

    /**
     * Its port is pointed at a local socket in the failure test and put back in a finally block,
     * so later tests reach the usual test mail server again.
     */
    @Autowired
    private JavaMailSenderImpl javaMailSender;

    /**
     * Lets the first test open its own transaction around a sendMail call and roll it back.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Passed as the source of the refreshed event that stands in for a start of the application.
     */
    @Autowired
    private ApplicationContext context;

    private static MailReciepient to(String address) {
        // One To address per mail, so the received mail's recipient list must equal that single
        // address.
        return new MailReciepient().setTo(Collections.singletonList(address));
    }

    /** The support template's subject becomes "Support request <id>: u2". */
    private static Map<String, Object> subject(String id) {
        // The id makes each subject unique, so receivedMail can pick out one test's mail among the
        // mails of other tests.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("id", id);
        parameters.put("subject", "u2");
        return parameters;
    }

    private void awaitStatus(Long id, MailMessageStatus status) throws InterruptedException {
        // The lambda fetches the stored mail again on every poll, and the label names the mail id
        // and the awaited status if the wait gives up.
        await("mail " + id + " " + status, () -> dao.fetchMailMessage(id).getStatus() == status);
    }

    @Test
    public void storesThenSendsAfterCommit() throws Exception {
        // Sent on commit only: a caller's rolled-back transaction neither keeps nor sends it.
        Long rolledBack = new TransactionTemplate(transactionManager).execute(s -> {
            // Marked rollback-only before sendMail, so the template rolls back on completion; the
            // id still escapes the lambda, and fetching it later must give null.
            s.setRollbackOnly();
            return mailSenderService.sendMail(to("u2-mail@uni.edu"), "supportMail", subject("rolled-back")).getId();
        });
        CocosMailMessage mail = mailSenderService.sendMail(to("u2-mail@uni.edu"), "supportMail", subject("sent"));
        // Still NEW when sendMail returns, so sending happens after the call and not inside it.
        assertEquals(MailMessageStatus.NEW, mail.getStatus());
        awaitStatus(mail.getId(), MailMessageStatus.SENT);
        assertEquals("u2-mail@uni.edu", GreenMailUtil.getAddressList(receivedMail("Support request sent: u2").getAllRecipients()));
        // The rolled-back mail is checked only after the committed one has arrived, which gives a
        // stray send of it time to show up.
        assertNull(dao.fetchMailMessage(rolledBack));
        assertNull(receivedMail("Support request rolled-back: u2"));
    }

    @Test
    public void failuresAreRetriedThenRecordedAsError() throws Exception {
        // A template name that does not exist makes template loading fail; the mail ends in ERROR
        // with that exception in its stored stack trace.
        CocosMailMessage badTemplate = mailSenderService.sendMail(to("u2-mail@uni.edu"), "u2NoSuchTemplate", subject("x"));
        awaitStatus(badTemplate.getId(), MailMessageStatus.ERROR);
        assertTrue(dao.fetchMailMessage(badTemplate.getId()).getStacktrace().contains("TemplateMailLoadingException"));

        // A server that hangs up at once: each attempt is one connection.
        AtomicInteger connections = new AtomicInteger();
        // Kept so the finally block can restore it.
        int port = javaMailSender.getPort();
        // Port 0 lets the system pick a free port; closing the socket at the end of the try makes
        // accept throw, which ends the thread below.
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                while (true) {
                    // Each connection is counted and then closed at once, so every send attempt
                    // fails.
                    try (Socket socket = server.accept()) {
                        connections.incrementAndGet();
                    } catch (Exception e) {
                        return;
                    }
                }
            }).start();
            // From here on, sends go to the hang-up server and not to the test mail server.
            javaMailSender.setPort(server.getLocalPort());
            CocosMailMessage mail = mailSenderService.sendMail(to("u2-mail@uni.edu"), "supportMail", subject("u2 failed"));
            awaitStatus(mail.getId(), MailMessageStatus.ERROR);
            CocosMailMessage stored = dao.fetchMailMessage(mail.getId());
            assertNotNull(stored.getExceptionId());
            assertTrue(stored.getStacktrace().contains("MailSendException"));
            // Three connections mean three attempts: the first one and two retries, after which
            // the mail is marked ERROR.
            assertEquals(3, connections.get());
        } finally {
            javaMailSender.setPort(port);
        }
    }

    @Test
    public void newMessagesAreSentAtStart() throws Exception {
        // Stored as NEW without the send event, as a message left behind by a stop.
        CocosMailMessage mail = new CocosMailMessage();
        mail.setRecipient(to("u2-restart@uni.edu"));
        mail.setTemplateName("supportMail");
        mail.setParameters(subject("after-restart"));
        mail = dao.saveMail(mail);
        ((MailSenderServiceImpl) mailSenderService).onApplicationEvent(new ContextRefreshedEvent(context));
        awaitStatus(mail.getId(), MailMessageStatus.SENT);
        assertNotNull(receivedMail("Support request after-restart: u2"));
    }
}
