/*
 * Base of the tests that run on the whole services context: starts the Impala stand-in and a
 * GreenMail SMTP server on free ports once per test JVM, points the settings at them and at the
 * cocos_test database (schema created anew), then lets spring-test load (and cache)
 * CocosServicesConfiguration. Subclasses autowire the beans they test; MAIL holds the sent mails.
 */
package pl.edu.sybeto.cocos.services;

import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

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
}
