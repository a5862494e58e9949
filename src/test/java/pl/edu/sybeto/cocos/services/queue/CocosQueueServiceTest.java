/*
 * Queue service: the executors a role may use for a simulation and an executor's queue.
 */
package pl.edu.sybeto.cocos.services.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.edu.sybeto.cocos.services.api.CocosQueueService;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.ExecutorData;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.query.QueryTestBase;

/**
 * Uses heavy() so that a query is still live when the queue is read.
 */
public class CocosQueueServiceTest extends QueryTestBase {

    @Autowired
    private CocosQueueService queueService;

    @Test
    public void listsExecutorsAndTheirQueue() throws Exception {
        // Before the power-user login, the simulation offers exactly one executor, default.
        List<ExecutorData> executors = queueService.fetchExecutors("millimil");
        assertEquals(1, executors.size());
        assertEquals("default", executors.get(0).getBusinessId());
        assertEquals("Default executor", executors.get(0).getName());
        login("q1-power@uni.edu", CocosRole.ROLE_POWER_USER);
        // The power user gets a list equal to the first one, so this role gets no other executor
        // here.
        assertEquals(executors, queueService.fetchExecutors("millimil"));

        // heavy() runs for a few seconds, so the query is still queued or running when the queue
        // is fetched right after it is created.
        Long id = queryService.createQuery(simulationId(), heavy(), null, false).getId();
        assertTrue(ids(queueService.fetchQueue("default")).contains(id));
        await(id, CocosQueryStatus.EXECUTED);
        // Once the query has executed, it is no longer in the executor's queue.
        assertFalse(ids(queueService.fetchQueue("default")).contains(id));
    }

    private static List<Long> ids(List<CocosQuery> queries) {
        return queries.stream().map(CocosQuery::getId).collect(Collectors.toList());
    }
}
