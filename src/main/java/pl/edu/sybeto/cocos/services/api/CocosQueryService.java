/*
 * Queries: submitting, queues and listings, cancelling, aborting and removing.
 */
package pl.edu.sybeto.cocos.services.api;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import pl.edu.sybeto.cocos.services.api.model.query.CocosAnonymousQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryAbortInitiator;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryType;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQueryBase;
import pl.edu.sybeto.cocos.services.api.utils.filter.QueryFilter;

/**
 * Queries are addressed by Long id. Listings by simulation, by session or over all queries come as
 * lists, or as Spring Data pages narrowed by a QueryFilter.
 */
public interface CocosQueryService {

    List<CocosQuery> getCurrentQueue(Long simulationId);

    List<CocosQuery> getFinishedQueries(Long simulationId);

    CocosQuery createQuery(Long simulationId, String query, String sessionId, boolean userNotification);

    /**
     * This overload takes a table name and description in place of a session id and returns a
     * CocosUserCreateTableQuery.
     */
    CocosUserCreateTableQuery createQuery(Long simulationId, String query, String tableName, String description,
            boolean userNotification);

    /**
     * The result is an Optional, so a caller asking for an executor's next query must handle an
     * empty one.
     */
    Optional<CocosQuery> getNextQuery(String executorId);

    CocosQuery fetchQuery(Long queryId);

    CocosQuery cancelQuery(Long queryId);

    /**
     * Unlike cancelQuery, aborting takes a CocosQueryAbortInitiator besides the id.
     */
    CocosQuery abortQuery(Long queryId, CocosQueryAbortInitiator initiator);

    List<CocosUserQueryBase> getUserQueries();

    CocosUserQueryBase fetchUserQuery(Long queryId);

    Page<CocosUserCreateTableQuery> getUserSimulationTableQueries(Long simulationId, QueryFilter filter, Pageable pageable);

    /**
     * The wildcard page lets implementations return any subtype of CocosUserQueryBase, and callers
     * read its elements as that base type.
     */
    Page<? extends CocosUserQueryBase> getUserSimulationQueries(Long simulationId, QueryFilter filter, Pageable pageable);

    CocosQuery removeQuery(Long queryId);

    void removeQueries(List<Long> queryIds);

    /**
     * The paged form adds a simulation, a filter and a Pageable to the session id; the list forms
     * take the session alone or with a simulation.
     */
    Page<CocosAnonymousQuery> getCurrentSessionQueries(String sessionId, Long simulationId, QueryFilter filter,
            Pageable pageable);

    List<CocosAnonymousQuery> getCurrentSessionQueries(String sessionId);

    List<CocosAnonymousQuery> getCurrentSessionQueries(String sessionId, Long simulationId);

    List<CocosQuery> getRunningQueries();

    Page<? extends CocosQuery> fetchAll(QueryFilter filter, Pageable pageable, CocosQueryType queryType);
}
