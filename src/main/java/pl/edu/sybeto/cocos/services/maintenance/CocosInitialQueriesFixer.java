package pl.edu.sybeto.cocos.services.maintenance;

import de.schlichtherle.truezip.rof.ReadOnlyFile;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecutionStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.api.model.query.events.CocosSimulationQueryStatusChangeEvent;
import pl.edu.sybeto.cocos.services.api.utils.HibernateProxyUtil;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryExecutionRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryRepository;
import pl.edu.sybeto.cocos.services.query.storage.FileStorage;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

/**
 * On context refresh, finds queries left in an in-progress state and marks each one ABORTED, with
 * a FAILURE execution that carries a configured message. For user file queries whose offset is
 * null or zero, it also deletes the uploaded file. All changes happen in one transaction. A status
 * change event for each query is registered to fire only after that transaction commits.
 */
public class CocosInitialQueriesFixer implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CocosInitialQueriesFixer.class);

    /**
     * Failure message taken from the cocos.query.initialFailure property and written to every
     * execution this class fails.
     */
    @Value("${cocos.query.initialFailure}")
    private String initialFailureMessage;

    @Autowired
    private CocosQueryRepository queryRepository;

    @Autowired
    private FileStorage storage;

    @Autowired
    private CocosQueryExecutionRepository executionRepository;

    @Autowired
    protected ApplicationEventPublisher eventPublisher;

    /**
     * The status changes are made on entities loaded inside this transaction and are not saved
     * explicitly.
     */
    @Override
    @Transactional
    @Authenticated
    public void onApplicationEvent(ContextRefreshedEvent event) {

        // The three in-progress statuses are the ones this pass forces to ABORTED.
        for (CocosQuery query : queryRepository.findByStatusIn(CocosQueryStatus.ABORTING, CocosQueryStatus.EXECUTING, CocosQueryStatus.STARTING)) {
            CocosQueryExecution cocosQueryExecution = executionRepository.findByQuery(query);
            // A query with no execution gets a new one, which is saved and added to the query's
            // own executions, so the FAILURE status has somewhere to be recorded.
            if (cocosQueryExecution == null) {
                cocosQueryExecution = new CocosQueryExecution();
                cocosQueryExecution.setQuery(query);
                executionRepository.save(cocosQueryExecution);
                query.getExecutions().add(cocosQueryExecution);
            }
            cocosQueryExecution.setStatus(CocosQueryExecutionStatus.FAILURE);
            cocosQueryExecution.setFailureMessage(initialFailureMessage);
            query.setStatus(CocosQueryStatus.ABORTED);
            // Unproxying gives the real subclass, so a Hibernate proxy of the base type does not
            // make the instanceof check fail. The unproxied object is also the one passed to the
            // event.
            query = (CocosQuery) HibernateProxyUtil.initializeAndUnproxy(query);

            if (query instanceof CocosUserFileQuery) {
                CocosUserFileQuery userFileQuery = (CocosUserFileQuery) query;
                // Only files with no offset reached (null or zero) are removed; an IOException is
                // logged and does not stop processing of the remaining queries.
                if (userFileQuery.getOffset() == null || userFileQuery.getOffset() == 0) {
                    try {
                        // the file is opened and closed again before the stored file is deleted
                        try (ReadOnlyFile file = storage.readFile(userFileQuery.getUser(), userFileQuery.getId().toString())) {
                        }
                        // The file is located by the query's user and id, the same key used to
                        // read it.
                        storage.deleteFile(userFileQuery.getUser(), userFileQuery.getId().toString());
                    } catch (IOException e) {
                        LOGGER.info("Error while removing zero offset file for query: " + query.getId(), e);
                    }
                }
            }

            // One after-commit callback is registered per aborted query.
            publishQueueChangeEvent(query);
        }
    }

    /**
     * registerSynchronization needs an active transaction synchronization, which the transactional
     * caller provides. If the transaction rolls back, afterCommit never runs and no event is
     * published.
     */
    private void publishQueueChangeEvent(final CocosQuery query) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCommit() {
                // The final query captured by the callback is published once, after the commit
                // succeeds.
                eventPublisher.publishEvent(new CocosSimulationQueryStatusChangeEvent(query));
            }
        });
    }
}
