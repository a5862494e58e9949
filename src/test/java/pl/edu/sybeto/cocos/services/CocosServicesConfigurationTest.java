/*
 * Boots the services configuration: a pooled Impala client reaches the stand-in, and the
 * maintenance tasks are on the scheduler.
 */
package pl.edu.sybeto.cocos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import pl.edu.sybeto.cocos.services.database.impala.ImpalaDatabaseClient;

public class CocosServicesConfigurationTest extends CocosServicesTestBase {

    @Autowired
    private ImpalaDatabaseClient impala;

    @Autowired
    private ThreadPoolTaskScheduler maintenanceScheduler;

    @Test
    public void bootsWithSeedImpalaAndMaintenance() {
        assertEquals("200", impala.executeImmediately("SELECT count(*) FROM millimil.halos").getRows().get(0).get(0));
        // the two seeded maintenance tasks and the stream check
        assertTrue(maintenanceScheduler.getScheduledThreadPoolExecutor().getQueue().size() >= 3);
    }
}
