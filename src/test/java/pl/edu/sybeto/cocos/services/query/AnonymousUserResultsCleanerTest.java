/*
 * When the web container ends a session, the session's anonymous queries and their
 * results are removed.
 */
package pl.edu.sybeto.cocos.services.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.web.session.HttpSessionDestroyedEvent;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecutionStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;

/**
 * The cleaner is triggered by publishing the same Spring Security event the web container raises
 * when a session ends.
 */
public class AnonymousUserResultsCleanerTest extends QueryTestBase {

    /**
     * The application context is used only to publish the event to its listeners.
     */
    @Autowired
    private ApplicationContext context;

    @Test
    public void endedSessionLosesItsQueries() throws Exception {
        // The nanoTime suffix gives a session id unused by earlier runs, so no older query can
        // count toward it.
        String session = "q1-ended-" + System.nanoTime();
        Long executed = await(queryService.createQuery(simulationId(), "SELECT np FROM halos", session, false).getId(),
                CocosQueryStatus.EXECUTED).getId();
        // both executor threads busy with another session's queries: the next one stays queued
        awaitIdle();
        Long heavy1 = queryService.createQuery(simulationId(), heavy(), session + "-busy", false).getId();
        Long heavy2 = queryService.createQuery(simulationId(), heavy(), session + "-busy", false).getId();
        // This query is submitted after both heavy ones, so it is expected to stay QUEUED.
        Long queued = queryService.createQuery(simulationId(), "SELECT x FROM halos", session, false).getId();
        assertEquals(CocosQueryStatus.QUEUED, queryService.fetchQuery(queued).getStatus());

        // A MockHttpSession with no servlet context and the test's session id represents the ended
        // session.
        context.publishEvent(new HttpSessionDestroyedEvent(new MockHttpSession(null, session)));

        // Both the executed query and the queued query have left the session's list.
        assertTrue(queryService.getCurrentSessionQueries(session).isEmpty());
        assertEquals(CocosQueryStatus.DELETED, queryService.fetchQuery(queued).getStatus());
        assertEquals(CocosQueryStatus.DELETED, queryService.fetchQuery(executed).getStatus());
        // The stored execution of the executed query is marked DELETED as well.
        assertEquals(CocosQueryExecutionStatus.DELETED,
                executionService.getExecution(queryService.fetchQuery(executed)).getStatus());
        // The other session's heavy queries are untouched and run to completion.
        await(heavy1, CocosQueryStatus.EXECUTED);
        await(heavy2, CocosQueryStatus.EXECUTED);
        assertEquals(2, queryService.getCurrentSessionQueries(session + "-busy").size());
        // This is checked again after the threads are free, to show the deleted queued query was
        // never picked up and run.
        assertEquals(CocosQueryStatus.DELETED, queryService.fetchQuery(queued).getStatus());
    }
}
