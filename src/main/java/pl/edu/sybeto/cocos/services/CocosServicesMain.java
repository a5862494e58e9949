/*
 * The start of the services: loads the Spring configuration, which starts the executors, the
 * maintenance tasks and the resending of queued mails, and keeps running until the process is
 * stopped, when the shutdown hook closes the context.
 */
package pl.edu.sybeto.cocos.services;

import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class CocosServicesMain {

    public static void main(String[] args) throws InterruptedException {
        // Hibernate's logging would otherwise pick the log4j jar that Hadoop brings, unconfigured.
        System.setProperty("org.jboss.logging.provider", "slf4j");
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(CocosServicesConfiguration.class);
        context.registerShutdownHook();
        LoggerFactory.getLogger(CocosServicesMain.class).info("Services started");
        // The executors and schedulers run on their own threads; this one only waits.
        Thread.currentThread().join();
    }
}
