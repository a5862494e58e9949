/*
 * Queries submitted as a user and anonymously with their limits, run by the
 * executors (also with no timeout configured, or aborted on timeout) with the notification mail,
 * cancelled, aborted and removed under the rights checks, and the listings of the query service.
 */
package pl.edu.sybeto.cocos.services.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus.ABORTED;
import static pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus.ABORTING;
import static pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus.CANCELLED;
import static pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus.DELETED;
import static pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus.EXECUTED;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.springframework.data.domain.PageRequest;

import pl.edu.sybeto.cocos.services.api.exceptions.AccessViolationException;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosConcurrencyLimitException;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosMaxAnonymousQueriesException;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosQueryErrorException;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;
import pl.edu.sybeto.cocos.services.api.model.query.CocosAnonymousQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryAbortInitiator;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecutionStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryType;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQuery;
import pl.edu.sybeto.cocos.services.api.utils.filter.InclusivityAware;
import pl.edu.sybeto.cocos.services.api.utils.filter.QueryFilter;
import pl.edu.sybeto.cocos.services.api.utils.filter.Range;

public class CocosQueryServiceTest extends QueryTestBase {

    /**
     * The ids keep the collection's order, so list comparisons also check order.
     */
    private static List<Long> ids(Collection<? extends CocosQuery> queries) {
        return queries.stream().map(CocosQuery::getId).collect(Collectors.toList());
    }

    @Test
    public void userQueryRunsAndMailsTheOwner() throws Exception {
        login("q1-anna@uni.edu", CocosRole.ROLE_USER);
        // The last argument is true here and in the timeout test, the two tests whose owner is
        // expected to receive the notification mail.
        CocosQuery query = queryService.createQuery(simulationId(),
                "SELECT haloid, mvir FROM halos WHERE haloid <= 30 ORDER BY haloid", null, true);
        assertTrue(query instanceof CocosUserQuery);
        // A user query is assigned the executor "default".
        assertEquals("default", query.getExecutorId());
        // The wait accepts either end state, and the next assertion checks which one was reached.
        query = await(query.getId(), EXECUTED, ABORTED);
        assertEquals(EXECUTED, query.getStatus());
        CocosQueryExecution execution = executionService.getExecution(query);
        assertEquals(CocosQueryExecutionStatus.SUCCESS, execution.getStatus());
        String subject = "Your query " + query.getId() + " has finished: EXECUTED";
        // The mail is awaited by polling rather than checked once.
        await("the notification mail", () -> receivedMail(subject) != null);
        MimeMessage mail = receivedMail(subject);
        // The mail goes to the address the user logged in with.
        assertEquals("q1-anna@uni.edu", mail.getAllRecipients()[0].toString());
    }

    @Test
    public void invalidSqlIsRejectedBeforeSaving() {
        login("q1-ivan@uni.edu", CocosRole.ROLE_USER);
        // The unknown column is caught by validation, and because it is caught before saving, the
        // user ends up with no queries at all.
        refused(CocosQueryErrorException.class,
                () -> queryService.createQuery(simulationId(), "SELECT nosuchcolumn FROM halos", null, false));
        assertTrue(queryService.getUserQueries().isEmpty());
    }

    @Test
    public void timedOutQueryIsAbortedBySystem() throws Exception {
        CocosUser dave = login("q1-dave@uni.edu", CocosRole.ROLE_USER);
        // The timeout of 200 is configured for dave only, through the user argument. Its id is
        // removed in finally.
        Long timeout = configure("query.timeout", "", dave, 200L);
        try {
            Long id = queryService.createQuery(simulationId(), heavy(), null, true).getId();
            // The heavy query outlasts the timeout and ends ABORTED, with the system named as the
            // initiator in the failure message.
            assertEquals(ABORTED, await(id, EXECUTED, ABORTED).getStatus());
            CocosQueryExecution execution = executionService.getExecution(queryService.fetchQuery(id));
            assertEquals(CocosQueryExecutionStatus.FAILURE, execution.getStatus());
            assertEquals("Query aborted by the system", execution.getFailureMessage());
            await("the notification mail", () -> receivedMail("Your query " + id + " has finished: ABORTED") != null);
        } finally {
            unconfigure(timeout);
        }
    }

    @Test
    public void queryRunsWithNoTimeoutConfigured() throws Exception {
        // This takes the shared query.timeout setting and removes it. The finally block recreates
        // it with the same value for later tests.
        CocosConfiguration<Long> shared = configurations.<Long>fetchCocosConfiguration(new ConfigurationDescriptor("query.timeout")).get();
        unconfigure(shared.getId());
        try {
            login("q1-eve@uni.edu", CocosRole.ROLE_USER);
            // Without any timeout configured, the query still runs to EXECUTED.
            assertEquals(EXECUTED, await(queryService.createQuery(simulationId(), "SELECT np FROM halos", null, false).getId(),
                    EXECUTED, ABORTED).getStatus());
        } finally {
            configure("query.timeout", "", null, shared.getConfiguration());
        }
    }

    @Test
    public void anonymousSessionAndConcurrencyLimits() throws Exception {
        Long simulationId = simulationId();
        // Each anonymous session may keep one query for millimil.
        Long sessionLimit = configure("query.anonymous.count.limit", "millimil", null, 1);
        Long concurrencyLimit = null;
        try {
            String session = "q1-limits-" + System.nanoTime();
            CocosQuery first = queryService.createQuery(simulationId, "SELECT np FROM halos WHERE haloid = 1", session, false);
            assertTrue(first instanceof CocosAnonymousQuery);
            // The first query must finish, because only finished queries are freed to make room.
            await(first.getId(), EXECUTED);
            // at the limit with a finished query: the oldest result is freed for the new one
            CocosQuery second = queryService.createQuery(simulationId, "SELECT np FROM halos WHERE haloid = 2", session, false);
            // When the second query arrives, the first query and its execution are both marked
            // DELETED.
            assertEquals(DELETED, queryService.fetchQuery(first.getId()).getStatus());
            assertEquals(CocosQueryExecutionStatus.DELETED,
                    executionService.getExecution(queryService.fetchQuery(first.getId())).getStatus());
            // Only the second query remains in the session.
            assertEquals(Arrays.asList(second.getId()), ids(queryService.getCurrentSessionQueries(session, simulationId)));

            // at the limit with a live query only: refused
            String busy = session + "-busy";
            // This heavy query fills the busy session's single slot for as long as it runs.
            Long heavy = queryService.createQuery(simulationId, heavy(), busy, false).getId();
            // A live query cannot be freed, so a new query in that session is refused.
            refused(CocosMaxAnonymousQueriesException.class,
                    () -> queryService.createQuery(simulationId, "SELECT 1 FROM halos", busy, false));
            // at a limit of 2 with an older live query: the finished one is freed, the live one kept
            unconfigure(sessionLimit);
            // With a limit of 2, heavy and done fill the session. The next query frees done and
            // keeps the still-running heavy.
            sessionLimit = configure("query.anonymous.count.limit", "millimil", null, 2);
            Long done = await(queryService.createQuery(simulationId, "SELECT 3 FROM halos", busy, false).getId(), EXECUTED).getId();
            queryService.createQuery(simulationId, "SELECT 4 FROM halos", busy, false);
            assertEquals(DELETED, queryService.fetchQuery(done).getStatus());
            assertNotEquals(DELETED, queryService.fetchQuery(heavy).getStatus());
            // anonymous queries count every live query of the simulation, users their own
            concurrencyLimit = configure("query.maxConcurrencyQueries", "millimil", null, 1);
            // With at most one concurrent query, the running heavy query blocks any anonymous
            // query, even one from another session.
            refused(CocosConcurrencyLimitException.class,
                    () -> queryService.createQuery(simulationId, "SELECT 1 FROM halos", session + "-other", false));
            // A logged-in user with no live query of her own is not blocked by the anonymous heavy
            // query.
            login("q1-bob@uni.edu", CocosRole.ROLE_USER);
            await(queryService.createQuery(simulationId, "SELECT 1 FROM halos", null, false).getId(), EXECUTED);
            await(heavy, EXECUTED);
        } finally {
            // sessionLimit holds whichever limit was set last, the one of 1 or the one of 2.
            unconfigure(sessionLimit);
            // The concurrency limit exists only if the test reached the point where it is set.
            if (concurrencyLimit != null) {
                unconfigure(concurrencyLimit);
            }
        }
    }

    @Test
    public void cancelAbortAndRemoveFollowTheRights() throws Exception {
        Long simulationId = simulationId();
        login("q1-carl@uni.edu", CocosRole.ROLE_USER);
        // Carl's finished query serves below as a query bob does not own.
        Long carls = await(queryService.createQuery(simulationId, "SELECT 2 FROM halos", null, false).getId(),
                EXECUTED).getId();
        login("q1-bob@uni.edu", CocosRole.ROLE_USER);
        // Waiting for idle executors lets the two heavy queries take both threads.
        awaitIdle();
        Long heavy1 = queryService.createQuery(simulationId, heavy(), null, false).getId();
        Long heavy2 = queryService.createQuery(simulationId, heavy(), null, false).getId();
        // both executor threads are busy, so this one waits in the queue
        Long queued = queryService.createQuery(simulationId, "SELECT 3 FROM halos", null, false).getId();
        // The queue listing includes the two running heavy queries as well as the waiting one.
        assertTrue(ids(queryService.getCurrentQueue(simulationId)).containsAll(Arrays.asList(heavy1, heavy2, queued)));

        // A query still waiting in the queue is cancelled at once.
        assertEquals(CANCELLED, queryService.cancelQuery(queued).getStatus());
        // A cancelled query cannot be aborted.
        refused(CocosQueryErrorException.class, () -> queryService.abortQuery(queued, CocosQueryAbortInitiator.USER));
        // A running query moves to ABORTING, and the final ABORTED follows later.
        assertEquals(ABORTING, queryService.abortQuery(heavy1, CocosQueryAbortInitiator.USER).getStatus());
        login("q1-admin@uni.edu", CocosRole.ROLE_ADMIN);
        // An administrator may abort another user's query. The ADMIN initiator produces a
        // different failure message.
        assertEquals(ABORTING, queryService.abortQuery(heavy2, CocosQueryAbortInitiator.ADMIN).getStatus());
        login("q1-carl@uni.edu", CocosRole.ROLE_USER);
        // Carl owns none of bob's queries, so cancel, abort and remove are all refused.
        refused(AccessViolationException.class, () -> queryService.cancelQuery(queued));
        refused(AccessViolationException.class, () -> queryService.abortQuery(heavy1, CocosQueryAbortInitiator.USER));
        refused(AccessViolationException.class, () -> queryService.removeQuery(heavy1));
        // The failure message depends on the initiator passed to abortQuery.
        assertEquals("Query aborted by the user",
                executionService.getExecution(await(heavy1, ABORTED, EXECUTED)).getFailureMessage());
        assertEquals("Query aborted by an administrator",
                executionService.getExecution(await(heavy2, ABORTED, EXECUTED)).getFailureMessage());

        // one foreign query rolls back the whole removal
        login("q1-bob@uni.edu", CocosRole.ROLE_USER);
        // The batch contains carl's query, and heavy1 stays ABORTED afterwards, so nothing in the
        // batch was removed.
        refused(AccessViolationException.class, () -> queryService.removeQueries(Arrays.asList(heavy1, carls)));
        assertEquals(ABORTED, queryService.fetchQuery(heavy1).getStatus());
        // A batch made only of bob's own queries is removed.
        queryService.removeQueries(Arrays.asList(heavy1, queued));
        login("q1-admin@uni.edu", CocosRole.ROLE_ADMIN);
        // An administrator may remove any user's query.
        assertEquals(DELETED, queryService.removeQuery(carls).getStatus());
        login("q1-bob@uni.edu", CocosRole.ROLE_USER);
        List<Long> left = ids(queryService.getUserQueries());
        // heavy2 was not removed and is still listed, while the removed queries are gone from
        // bob's list.
        assertTrue(left.contains(heavy2));
        assertFalse(left.contains(heavy1) || left.contains(queued));
    }

    @Test
    public void listsQueries() throws Exception {
        Long simulationId = simulationId();
        String session = "q1-lists-" + System.nanoTime();
        Long anonymous = await(queryService.createQuery(simulationId, "SELECT np FROM halos", session, false).getId(),
                EXECUTED).getId();
        CocosUser lisa = login("q1-lisa@uni.edu", CocosRole.ROLE_USER);
        Long own = await(queryService.createQuery(simulationId, "SELECT np AS lisa FROM halos", null, false).getId(),
                EXECUTED).getId();
        // The text filter "AS lisa" matches only lisa's SQL.
        QueryFilter byText = new QueryFilter();
        byText.setQuery("AS lisa");
        PageRequest page = new PageRequest(0, 10);

        // A user's list holds only that user's queries, not the anonymous one.
        assertEquals(Arrays.asList(own), ids(queryService.getUserQueries()));
        assertEquals(own, queryService.fetchUserQuery(own).getId());
        assertEquals(Arrays.asList(own), ids(queryService.getUserSimulationQueries(simulationId, byText, page).getContent()));
        // lisa created no table query, so the table listing is empty.
        assertEquals(0, queryService.getUserSimulationTableQueries(simulationId, new QueryFilter(), page).getTotalElements());
        // The finished list is per simulation and holds both anonymous and user queries.
        assertTrue(ids(queryService.getFinishedQueries(simulationId)).containsAll(Arrays.asList(own, anonymous)));
        // An executed query is in neither the queue nor the running list.
        assertFalse(ids(queryService.getCurrentQueue(simulationId)).contains(own));
        assertFalse(ids(queryService.getRunningQueries()).contains(own));
        // All three session listings, with and without simulation, filter and page, return just
        // the anonymous query.
        assertEquals(Arrays.asList(anonymous), ids(queryService.getCurrentSessionQueries(session)));
        assertEquals(Arrays.asList(anonymous), ids(queryService.getCurrentSessionQueries(session, simulationId)));
        assertEquals(Arrays.asList(anonymous),
                ids(queryService.getCurrentSessionQueries(session, simulationId, new QueryFilter(), page).getContent()));

        // admin list: by kind and filter
        QueryFilter byUser = new QueryFilter();
        byUser.setUserId(lisa.getId());
        QueryFilter bySession = new QueryFilter();
        bySession.setSessionId(session);
        login("q1-admin@uni.edu", CocosRole.ROLE_ADMIN);
        // fetchAll narrows by kind: USER finds lisa's query and TABLE finds none for her.
        assertEquals(Arrays.asList(own), ids(queryService.fetchAll(byUser, page, CocosQueryType.USER).getContent()));
        assertEquals(0, queryService.fetchAll(byUser, page, CocosQueryType.TABLE).getTotalElements());
        assertEquals(Arrays.asList(anonymous), ids(queryService.fetchAll(bySession, page, CocosQueryType.ANON).getContent()));
        assertEquals(Arrays.asList(own), ids(queryService.fetchAll(byUser, page, CocosQueryType.ALL).getContent()));
        assertEquals(Arrays.asList(anonymous), ids(queryService.fetchAll(bySession, page, CocosQueryType.ALL).getContent()));
        assertEquals(Arrays.asList(own), ids(queryService.fetchAll(byText, page, CocosQueryType.ALL).getContent()));
        // The filter now also requires the query's class name, an add date after the epoch and an
        // execution time below 60.
        byText.setType(CocosUserQuery.class.getName());
        byText.setQueryAddDate(new Range<Date>().setGreaterThan(new InclusivityAware<Date>().setValue(new Date(0))));
        byText.setExecutionTime(new Range<Long>().setLessThan(new InclusivityAware<Long>().setValue(60L)));
        assertEquals(Arrays.asList(own), ids(queryService.fetchAll(byText, page, CocosQueryType.ALL).getContent()));
        // Reversing the bound to above 60 excludes the query, which ran for less than 60.
        byText.setExecutionTime(new Range<Long>().setGreaterThan(new InclusivityAware<Long>().setValue(60L)));
        assertEquals(0, queryService.fetchAll(byText, page, CocosQueryType.ALL).getTotalElements());

        login("q1-carl@uni.edu", CocosRole.ROLE_USER);
        // Carl cannot fetch lisa's query by its id.
        refused(AccessViolationException.class, () -> queryService.fetchUserQuery(own));
    }
}
