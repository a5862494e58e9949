/*
 * The start-up fix of queries left running by a stop: on the context-refreshed event, queries
 * STARTING, EXECUTING or ABORTING become ABORTED with a FAILURE execution holding the configured
 * message (one is made when the query had none); a file query's partial file is removed unless an
 * offset was reached to resume from; other queries are left alone.
 */
package pl.edu.sybeto.cocos.services.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.query.CocosAnonymousQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecutionStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQuery;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryExecutionRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosSimulationRepository;
import pl.edu.sybeto.cocos.services.query.storage.FileStorage;

/**
 * Calls the fixer's start-up handler directly on queries it creates, then reads their status,
 * execution and file back from the repositories and the file storage.
 */
public class CocosInitialQueriesFixerTest extends CocosServicesTestBase {

    /**
     * The failure message that every aborted query's execution must carry.
     */
    @Value("${cocos.query.initialFailure}")
    private String initialFailure;

    @Autowired
    private ApplicationContext context;
    @Autowired
    private CocosInitialQueriesFixer fixer;
    @Autowired
    private FileStorage storage;
    @Autowired
    private CocosQueryRepository queryRepository;
    @Autowired
    private CocosQueryExecutionRepository executionRepository;
    @Autowired
    private CocosSimulationRepository simulationRepository;

    @Test
    public void queriesLeftRunningAreAbortedAtStart() throws Exception {
        // Owner of the user and file queries; file storage is kept per user, so the partial files
        // are looked up by this user and the query id.
        CocosUser user = userService.createUser("st-fix@st-fix.edu", "secret", true, false, Arrays.asList(CocosRole.ROLE_USER));
        CocosUserQuery executing = new CocosUserQuery();
        executing.setUser(user);
        // An anonymous query identified only by a session id, stored without an execution, so the
        // fixer has to make a FAILURE execution for it.
        CocosAnonymousQuery starting = new CocosAnonymousQuery();
        starting.setSessionId("st-session");
        // A finished query with a SUCCESS execution, which must come through unchanged.
        CocosQuery executed = query(new CocosUserQuery(), CocosQueryStatus.EXECUTED, true);
        // a file query that wrote part of its first chunk (no offset yet) and one that can resume
        CocosUserFileQuery fresh = file(user, CocosQueryStatus.ABORTING, null), resumable = file(user, CocosQueryStatus.EXECUTING, 1000L);
        query(executing, CocosQueryStatus.EXECUTING, true);
        query(starting, CocosQueryStatus.STARTING, false);

        // Called directly with a refreshed event, as the context does at start.
        fixer.onApplicationEvent(new ContextRefreshedEvent(context));

        for (CocosQuery query : Arrays.asList(executing, starting, fresh, resumable)) {
            assertEquals(CocosQueryStatus.ABORTED, queryRepository.findOne(query.getId()).getStatus());
            // Each of the four must have exactly the one execution that findByQuery returns, which
            // is FAILURE with the configured message.
            CocosQueryExecution execution = executionRepository.findByQuery(query);
            assertEquals(CocosQueryExecutionStatus.FAILURE, execution.getStatus());
            assertEquals(initialFailure, execution.getFailureMessage());
        }
        assertEquals(CocosQueryStatus.EXECUTED, queryRepository.findOne(executed.getId()).getStatus());
        assertEquals(CocosQueryExecutionStatus.SUCCESS, executionRepository.findByQuery(executed).getStatus());
        // The ABORTING query had no offset, so its 100-byte partial file is gone; the EXECUTING
        // one at offset 1000 keeps its file to resume from.
        assertFalse(storage.exists(user, fresh.getId().toString()));
        assertTrue(storage.exists(user, resumable.getId().toString()));
    }

    /**
     * Both file queries are marked resumable, so only the offset tells them apart; the query is
     * saved first because its id is the file name.
     */
    private CocosUserFileQuery file(CocosUser user, CocosQueryStatus status, Long offset) throws Exception {
        CocosUserFileQuery query = new CocosUserFileQuery();
        query.setUser(user);
        query.setOffset(offset);
        query.setResumable(true);
        query(query, status, true);
        try (OutputStream out = storage.createFile(user, query.getId().toString())) {
            // 100 zero bytes stand for a partly written result.
            out.write(new byte[100]);
        }
        return query;
    }

    /**
     * Every query is put in the millimil simulation with executor id default; an execution, when
     * asked for, is SUCCESS for an EXECUTED query and PENDING otherwise.
     */
    private CocosQuery query(CocosQuery query, CocosQueryStatus status, boolean withExecution) {
        query.setSimulation(simulationRepository.findByBusinessId("millimil"));
        query.setStatus(status);
        query.setExecutorId("default");
        // Saved before the execution, which refers to the query.
        queryRepository.save(query);
        if (withExecution) {
            CocosQueryExecution execution = new CocosQueryExecution();
            execution.setQuery(query);
            execution.setStatus(status == CocosQueryStatus.EXECUTED ? CocosQueryExecutionStatus.SUCCESS : CocosQueryExecutionStatus.PENDING);
            executionRepository.save(execution);
        }
        return query;
    }
}
