/*
 * Base of the tests that run on the whole services context: starts the Impala stand-in and a
 * GreenMail SMTP server on free ports once per test JVM, points the settings at them and at the
 * cocos_test database (schema created anew), then lets spring-test load (and cache)
 * CocosServicesConfiguration. Subclasses autowire the beans they test; MAIL holds the sent mails.
 */
package pl.edu.sybeto.cocos.services;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import pl.edu.sybeto.cocos.services.api.CocosUserService;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.stubs.impala.ImpalaStandIn;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = CocosServicesConfiguration.class)
public abstract class CocosServicesTestBase {

    protected static final ImpalaStandIn IMPALA = new ImpalaStandIn();

    protected static final GreenMail MAIL = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    static {
        System.setProperty("org.jboss.logging.provider", "slf4j");
        try {
            System.setProperty("cocos.impala.port", String.valueOf(IMPALA.start(0)));
            // User files of earlier runs would clash with the ids of the fresh schema.
            String storage = java.nio.file.Files.createTempDirectory("cocos").toString();
            System.setProperty("cocos.storage.rootDirectory", storage + "/storage");
            System.setProperty("cocos.storage.hdfs.baseDir", storage + "/hdfs");
            System.setProperty("cocos.storage.hdfs.tmpDir", storage + "/hdfs-tmp");
        } catch (Exception e) {
            throw new IllegalStateException("Impala stand-in did not start", e);
        }
        MAIL.start();
        System.setProperty("cocos.mail.port", String.valueOf(MAIL.getSmtp().getPort()));
        // A fresh schema (and seed rows) for each test JVM, unless told otherwise.
        if (System.getProperty("cocos.db.name") == null) {
            System.setProperty("cocos.db.name", "cocos_test");
        }
        if (System.getProperty("cocos.db.schema.update") == null) {
            System.setProperty("cocos.db.schema.update", "create");
        }
    }

    @Autowired
    protected CocosUserService userService;

    @Autowired
    protected AuthenticationManager authenticationManager;

    /** Logs in as the given user (password "secret"), creating it with the roles when missing. */
    protected CocosUser login(String username, CocosRole... roles) {
        if (!userService.userExists(username)) {
            userService.createUser(username, "secret", true, false, Arrays.asList(roles));
        }
        SecurityContextHolder.getContext().setAuthentication(
                authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(username, "secret")));
        return userService.getCurrentUser();
    }

    /** Polls the condition every 100 ms for at most 30 s; fails the test naming what did not happen. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean();) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Runs the call and fails unless it throws an exception of the expected kind. */
    protected static void refused(Class<? extends Exception> expected, Runnable call) {
        try {
            call.run();
        } catch (Exception e) {
            assertTrue(e.toString(), expected.isInstance(e));
            return;
        }
        fail("expected " + expected.getSimpleName());
    }

    /** The first mail the SMTP server received with this subject, or null. */
    protected static MimeMessage receivedMail(String subject) {
        try {
            for (MimeMessage mail : MAIL.getReceivedMessages()) {
                if (subject.equals(mail.getSubject())) {
                    return mail;
                }
            }
            return null;
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void logout() {
        SecurityContextHolder.clearContext();
    }
}
