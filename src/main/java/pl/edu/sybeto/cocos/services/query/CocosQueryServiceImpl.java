/*
 * Keeps stored simulation queries moving through their life: it creates them for logged-in users,
 * anonymous sessions and table-creating requests, lists queues, history and filtered pages, and
 * handles cancel, abort and soft delete. A new query is saved as QUEUED with an executor id from
 * the mapping, and executors take the oldest one through getNextQuery. The event listeners then
 * move it through STARTING and EXECUTING to EXECUTED or ABORTED, and later to OBSOLETE when its
 * results are deleted. Entities loaded inside the class-wide transaction are changed in place and
 * written at commit, and most status changes are followed by publishQueueChangeEvent.
 */
package pl.edu.sybeto.cocos.services.query;

import com.cloudera.beeswax.api.QueryHandle;
import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.DiscriminatorValue;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.domain.Specifications;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import pl.edu.sybeto.cocos.services.api.CocosConfigurationService;
import pl.edu.sybeto.cocos.services.api.CocosQueryService;
import pl.edu.sybeto.cocos.services.api.MailSenderService;
import pl.edu.sybeto.cocos.services.api.exceptions.AccessViolationException;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosMaxAnonymousQueriesException;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosQueryErrorException;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosTableLimitException;
import pl.edu.sybeto.cocos.services.api.model.CocosGrantedAuthority;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;
import pl.edu.sybeto.cocos.services.api.model.mailMessage.MailReciepient;
import pl.edu.sybeto.cocos.services.api.model.query.CocosAnonymousQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryAbortInitiator;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecutionStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryType;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQueryBase;
import pl.edu.sybeto.cocos.services.api.model.query.events.CocosSimulationQueryObsoletedEvent;
import pl.edu.sybeto.cocos.services.api.utils.HibernateProxyUtil;
import pl.edu.sybeto.cocos.services.api.utils.filter.QueryFilter;
import pl.edu.sybeto.cocos.services.database.impala.ImpalaDatabaseClient;
import pl.edu.sybeto.cocos.services.database.repositories.CocosAnonymousQueryRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosUserFileQueryRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosUserQueryRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosUserTableQueryRepository;
import pl.edu.sybeto.cocos.services.database.specification.QueryFilterSpecification;
import pl.edu.sybeto.cocos.services.database.specification.QuerySpecifications;
import pl.edu.sybeto.cocos.services.query.events.CocosQueryExecutionFinishedEvent;
import pl.edu.sybeto.cocos.services.query.events.CocosQueryExecutionStartedEvent;
import pl.edu.sybeto.cocos.services.query.events.CocosQueryExecutionStartingEvent;
import pl.edu.sybeto.cocos.services.query.events.CocosQueryResultsDeletedEvent;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorQueryMapping;

/**
 * Cocos query service implementation.
 */
@Service
@Transactional
public class CocosQueryServiceImpl extends CocosQueryServiceBase implements CocosQueryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CocosQueryServiceImpl.class);

    @Autowired
    private CocosExecutorQueryMapping mapping;

    @Autowired
    private ImpalaDatabaseClient databaseClient;

    @Autowired
    private CocosQueryRepository queryRepository;

    @Autowired
    protected CocosUserQueryRepository userQueryRepository;

    @Autowired
    private CocosAnonymousQueryRepository anonymousQueryRepository;

    @Autowired
    protected CocosUserTableQueryRepository userTableQueryRepository;

    @Autowired
    protected CocosUserFileQueryRepository userFileQueryRepository;

    @Autowired
    private CocosConfigurationService configurationService;

    @Autowired
    private MailSenderService mailSender;

    @Autowired
    private AnonymousUserResultsCleaner anonymousUserResultsCleaner;

    @Value("${cocos.query.anonymous.count.limit.key}")
    private String anonymousMaxQueriesKey;

    @Value("${cocos.query.table.count.limit.key}")
    private String tableLimitKey;

    @Value("${cocos.query.abortedByUser}")
    private String abortedByUser;

    @Value("${cocos.query.abortedByAdmin}")
    private String abortedByAdmin;

    @Value("${cocos.query.abortedBySystem}")
    private String abortedBySystem;

    @Value("${cocos.query.abortedByQuota}")
    private String abortedByQuota;

    @Value("${cocos.portal.applicationRootUrl}")
    private String serverUrl;

    @Value("${cocos.portal.query.url.base}")
    private String queryUrlBase;

    @Value("#{${cocos.portal.query.url}}")
    private Map<String, String> queryUrlMapping;

    @Value("${cocos.portal.query.url.postfix}")
    private String queryUrlPostfix;

    @Value("${cocos.portal.query.url.showResultsParam}")
    private String showResultsParam;


    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#getCurrentQueue(java.lang.Long)
     */
    @Override
    public List<CocosQuery> getCurrentQueue(Long simulationId) {
        CocosSimulation simulation = simulationRepository.findOne(simulationId);
        // The live queue is QUEUED, STARTING, EXECUTING and ABORTING queries, ordered by ascending
        // id so the oldest comes first.
        return queryRepository.findBySimulationAndStatusInOrderByIdAsc(simulation,
                CocosQueryStatus.QUEUED, CocosQueryStatus.ABORTING,
                CocosQueryStatus.EXECUTING, CocosQueryStatus.STARTING);
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#getFinishedQueries(java.lang.Long)
     */
    @Override
    public List<CocosQuery> getFinishedQueries(Long simulationId) {
        CocosSimulation simulation = simulationRepository.findOne(simulationId);
        // Only EXECUTED, ABORTED and CANCELLED count as finished here, so OBSOLETE and DELETED
        // queries are left out.
        return queryRepository.findBySimulationAndStatusInOrderByIdAsc(simulation,
                CocosQueryStatus.EXECUTED, CocosQueryStatus.ABORTED, CocosQueryStatus.CANCELLED);
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#createQuery(java.lang.Long, java.lang.String, java.lang.String, boolean)
     */
    @Override
    public CocosQuery createQuery(Long simulationId, String query, String sessionId,
            boolean userNotification) {

        CocosSimulation simulation = simulationRepository.findOne(simulationId);
        CocosQuery cocosQuery;
        try {
            // The catch treats either security exception from getCurrentUser as no logged-in user,
            // and the query becomes anonymous and bound to the session.
            CocosUser user = userService.getCurrentUser();
            cocosQuery = new CocosUserQuery();
            ((CocosUserQuery) cocosQuery).setUser(user);
            ((CocosUserQuery) cocosQuery).setUserNotification(userNotification);
        } catch (AuthenticationException | AccessDeniedException e) {
            LOGGER.debug("No user in session. Creating anonymous query");
            // Counts this session's non-deleted anonymous queries for this simulation only, newest
            // first.
            List<CocosAnonymousQuery> anonymousQueries = getCurrentSessionQueries(sessionId, simulationId);
            int maxAnonymousQueries = fetchMaxAnonymousQueries(simulation);

            // With a limit of 3 and 3 stored queries, the oldest deletable results are removed if
            // any query is past execution; if all 3 are QUEUED, STARTING or EXECUTING, the limit
            // exception is thrown and nothing is saved.
            if (anonymousQueries.size() >= maxAnonymousQueries) {
                if (containsQueriesThatCanBeDeleted(anonymousQueries)) {
                    // delete results of oldest query that was not at the beginning of execution
                    // and create new query at the end of the procedure
                    anonymousUserResultsCleaner.deleteOldestResults(sessionId, simulationId);
                } else {
                    throw new CocosMaxAnonymousQueriesException(maxAnonymousQueries);
                }
            }
            cocosQuery = new CocosAnonymousQuery();
            ((CocosAnonymousQuery) cocosQuery).setSessionId(sessionId);
        }
        cocosQuery.setSimulation(simulation);
        cocosQuery.setStatus(CocosQueryStatus.QUEUED);
        cocosQuery.setQuery(query);
        // The executor id is resolved after the simulation, status and text are set, so the
        // mapping sees the complete query.
        String executorId = mapping.getExecutorId(cocosQuery);
        cocosQuery.setExecutorId(executorId);
        validateQuery(cocosQuery);
        // Flushed at once so the saved entity has its id before the queue-change event is
        // published with it.
        CocosQuery resultQuery = queryRepository.saveAndFlush(cocosQuery);
        publishQueueChangeEvent(resultQuery);
        return resultQuery;
    }

    private int fetchMaxAnonymousQueries(CocosSimulation simulation) {
        ConfigurationDescriptor descriptor = new ConfigurationDescriptor(anonymousMaxQueriesKey).setPrimary(simulation.getBusinessId());
        // The configured value is read as an Integer and unboxed into the int limit.
        return configurationService.fetchConfiguration(descriptor, Integer.class);
    }

    private boolean containsQueriesThatCanBeDeleted(List<CocosAnonymousQuery> anonymousQueries) {
        for (CocosAnonymousQuery cocosAnonymousQuery : anonymousQueries) {
            // QUEUED, STARTING and EXECUTING queries never qualify, so the method returns true at
            // the first query in any other listed state and false for an empty list.
            if (Arrays.asList(
                    CocosQueryStatus.EXECUTED, CocosQueryStatus.CANCELLED,
                    CocosQueryStatus.ABORTING, CocosQueryStatus.ABORTED,
                    CocosQueryStatus.OBSOLETE).contains(cocosAnonymousQuery.getStatus())) {
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#getNextQuery(java.lang.String)
     */
    @Override
    public Optional<CocosQuery> getNextQuery(String executorId) {
        // Returns the QUEUED query with the lowest id for this executor, giving first-in first-out
        // order, or an empty Optional when none is waiting.
        return queryRepository.findTopByExecutorIdAndStatusOrderByIdAsc(executorId, CocosQueryStatus.QUEUED);
    }

    /*
     * (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#fetchQuery(java.lang.Long)
     */
    @Override
    public CocosQuery fetchQuery(Long queryId) {
        return queryRepository.findOne(queryId);
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#cancelQuery(java.lang.Long)
     */
    @Override
    public CocosQuery cancelQuery(Long queryId) {
        CocosQuery query = queryRepository.findOne(queryId);
        // The rights check runs before any change, so an unauthorized caller leaves the query
        // untouched.
        validateQueryRights(query);
        // Only a QUEUED query can be cancelled; in any other state it is returned unchanged and no
        // error is raised.
        if (query.getStatus() == CocosQueryStatus.QUEUED) {
            query.setStatus(CocosQueryStatus.CANCELLED);
            publishQueueChangeEvent(query);
        }
        return query;
    }

    @EventListener
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onCocosQueryExecutionStartingEvent(CocosQueryExecutionStartingEvent event) {
        Long queryId = event.getSource().getId();
        CocosQuery query = queryRepository.getForUpdateById(queryId);
        // A query that left QUEUED between being picked and starting, for example by being
        // cancelled, is left as it is and only logged.
        if (query.getStatus() == CocosQueryStatus.QUEUED) {
            query.setStatus(CocosQueryStatus.STARTING);
            publishQueueChangeEvent(query);
        } else {
            LOGGER.warn("Race condition occured. Expected state : " + CocosQueryStatus.QUEUED
                        + " got: " + query.getStatus() + " for query with id: " + query.getId());
        }
    }

    @EventListener
    public void onCocosQueryExecutionFinishedEvent(CocosQueryExecutionFinishedEvent event) {
        Long queryId = event.getSource().getId();
        CocosQuery query = queryRepository.getForUpdateById(queryId);
        // unproxy allows to use query.getClass()
        query = (CocosQuery) HibernateProxyUtil.initializeAndUnproxy(query);
        // Execution status decides the outcome: only an ABORTING query whose execution did not
        // succeed becomes ABORTED, while an ABORTING query that succeeded anyway, or one in any
        // other status, becomes EXECUTED.
        CocosQueryExecution execution = executionService.getExecution(query);
        if (CocosQueryStatus.ABORTING == query.getStatus()
                && CocosQueryExecutionStatus.SUCCESS != execution.getStatus()) {
            query.setStatus(CocosQueryStatus.ABORTED);
            // The failure message matches who asked for the abort; the default branch leaves the
            // message the executor set.
            switch (query.getAbortInitiator()) {
                case QUOTA:
                    execution.setFailureMessage(abortedByQuota);
                    break;
                case SYSTEM:
                    execution.setFailureMessage(abortedBySystem);
                    break;
                case USER:
                    execution.setFailureMessage(abortedByUser);
                    break;
                case ADMIN:
                    execution.setFailureMessage(abortedByAdmin);
                    break;
                default:
                    break;
            }
        } else {
            query.setStatus(CocosQueryStatus.EXECUTED);
        }
        // Mail goes only to user queries with notification switched on; anonymous queries have no
        // user to mail.
        if ((query instanceof CocosUserQueryBase) && (((CocosUserQueryBase) query).isUserNotification())) {
            sendUserNotification((CocosUserQueryBase) query);
        }
        publishQueueChangeEvent(query);
    }

    private void sendUserNotification(CocosUserQueryBase query) {
        // These keys fill the queryCompletedTemplate mail template, and the user's username is the
        // recipient address.
        Map<String, Object> params = new HashMap<>();
        params.put("id", query.getId());
        params.put("status", query.getStatus());
        params.put("query", query.getQuery());
        // The execution time comes from the first element of the query's execution set.
        params.put("executionTime", query.getExecutions().first().getExecutionTime());
        // The link may be null when no URL segment is configured for this query type.
        params.put("queryLink", buildQueryLink(query));

        mailSender.sendMail(new MailReciepient().setTo(Collections.singletonList(query.getUser().getUsername())),
                "queryCompletedTemplate", params);
    }

    private String buildQueryLink(CocosQuery query) {
        // Reads the entity's discriminator value from its concrete class, which is why the
        // finished handler unproxies the query first.
        DiscriminatorValue discriminatorValue = AnnotationUtils.getAnnotation(query.getClass(), DiscriminatorValue.class);
        String discriminatorMapping = queryUrlMapping.get(discriminatorValue.value());
        if (StringUtils.isNotBlank(discriminatorMapping)) {
            // With segment "table/", query 42 gives serverUrl + queryUrlBase + "table/" +
            // queryUrlPostfix + "42" + showResultsParam, with no separators added.
            return serverUrl + queryUrlBase + discriminatorMapping + queryUrlPostfix + query.getId() + showResultsParam;
        } else {
            // A missing or blank segment for the discriminator yields no link rather than a
            // partial URL.
            return null;
        }
    }

    @EventListener
    public void onCocosQueryExecutionStartedEvent(CocosQueryExecutionStartedEvent event) {
        Long queryId = event.getSource().getId();
        CocosQuery query = queryRepository.getForUpdateById(queryId);
        // Only a STARTING query may begin executing; if abortQuery already set ABORTING, this
        // throws to report to the executor that the query was aborted before it started.
        if (query.getStatus() != CocosQueryStatus.STARTING) {
            throw new CocosQueryErrorException("Aborted before start for query with id: " + query.getId());
        }
        query.setStatus(CocosQueryStatus.EXECUTING);
        // The engine query id and log context are kept because abortQuery needs both to build the
        // handle that cancels the running query.
        query.setQueryId(event.getSource().getQueryId());
        query.setQueryLogContext(event.getSource().getQueryLogContext());
        publishQueueChangeEvent(query);
    }

    @EventListener
    public void onCocosQueryResultsDeletedEvent(CocosQueryResultsDeletedEvent event) {
        Long queryId = event.getSource().getId();
        CocosQuery query = queryRepository.getForUpdateById(queryId);
        // Set to OBSOLETE whatever the current status, and a simulation-level event is published
        // here instead of a queue change.
        query.setStatus(CocosQueryStatus.OBSOLETE);
        eventPublisher.publishEvent(new CocosSimulationQueryObsoletedEvent(query));
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#abortQuery(java.lang.Long, pl.edu.sybeto.cocos.services.api.model.query.CocosQueryAbortInitiator)
     */
    @Override
    public CocosQuery abortQuery(Long queryId, CocosQueryAbortInitiator initiator) {
        // Loaded through getForUpdateById, like the event listeners, so the status read here and
        // the status written come from the same loaded row.
        final CocosQuery query = queryRepository.getForUpdateById(queryId);
        validateQueryRights(query);
        switch (query.getStatus()) {
            case EXECUTING:
                // The database cancel is deferred until after commit, so it runs only once
                // ABORTING is stored and not at all if the transaction rolls back.
                TransactionSynchronizationManager.registerSynchronization(
                    new TransactionSynchronizationAdapter() {
                        @Override
                        public void afterCommit() {
                            databaseClient.cancelQuery(new QueryHandle(query.getQueryId(), query.getQueryLogContext()));
                        }
                    }
                );
                break;
            case STARTING:
                // A STARTING query has no engine handle yet, so it is only marked ABORTING; the
                // started-event listener then refuses to run it.
                break;
            default:
                // QUEUED, finished or already ABORTING queries cannot be aborted; queued ones go
                // through cancelQuery instead.
                throw new CocosQueryErrorException("Aborted while " + query.getStatus()
                            + " for query with id: " + query.getId());
        }
        // The initiator stored here later selects the failure message in the finished-event
        // listener.
        query.setStatus(CocosQueryStatus.ABORTING);
        query.setAbortInitiator(initiator);
        publishQueueChangeEvent(query);
        return query;
    }

    private void validateQueryRights(CocosQuery query) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // A CocosUser principal passes as an admin or as the owner of a user query; any other
        // principal needs the ROLE_SYSTEM authority. Everything else ends in the exception.
        if (auth.getPrincipal() instanceof CocosUser) {
            CocosUser user = (CocosUser) auth.getPrincipal();
            // Passes when any of the user's granted authorities carries ROLE_ADMIN.
            if (user.getAuthorities().stream().map(CocosGrantedAuthority::getRole).filter(CocosRole.ROLE_ADMIN::equals).count() > 0) {
                return;
            }
            // Anonymous queries fail this check, so a non-admin user cannot act on them.
            if ((query instanceof CocosUserQueryBase) && Objects.equal(user.getId(), ((CocosUserQueryBase) query).getUser().getId())) {
                return;
            }
        } else {
            for (GrantedAuthority authority : auth.getAuthorities()) {
                if ("ROLE_SYSTEM".equals(authority.getAuthority())) {
                    return;
                }
            }
        }
        throw new AccessViolationException("unauthorized");
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#getUserQueries()
     */
    @Override
    public List<CocosUserQueryBase> getUserQueries() {
        CocosUser user = userService.getCurrentUser();
        // Lists the current user's non-deleted queries across all simulations, with no paging.
        return userQueryRepository.findByUserAndStatusIn(user, CocosQueryStatus.NOT_DELETED_QUERY_STATUSES);
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#fetchUserQuery(java.lang.Long)
     */
    @Override
    public CocosUserQueryBase fetchUserQuery(Long queryId) {
        CocosUser user = userService.getCurrentUser();
        // Looking up by user and id together makes another user's query look missing, so both
        // cases get the same unauthorized error.
        CocosUserQueryBase query = userQueryRepository.findByUserAndId(user, queryId);
        if (query == null) {
            throw new AccessViolationException("unauthorized");
        } else {
            return query;
        }
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#getUserSimulationTableQueries(java.lang.Long, pl.edu.sybeto.cocos.services.api.utils.filter.QueryFilter, org.springframework.data.domain.Pageable)
     */
    @Override
    public Page<CocosUserCreateTableQuery> getUserSimulationTableQueries(Long simulationId, QueryFilter filter,
            Pageable pageable) {
        CocosSimulation simulation = simulationRepository.findOne(simulationId);
        CocosUser user = userService.getCurrentUser();
        // The filters are ANDed: the table query type, the current user, the simulation, then the
        // caller's filter.
        Specification<CocosUserCreateTableQuery> specification = Specifications.where(QuerySpecifications.type(CocosUserCreateTableQuery.class))
                    .and(QuerySpecifications.user(user))
                    .and(QuerySpecifications.simulation(simulation))
                    .and(new QueryFilterSpecification<>(filter));
        return userTableQueryRepository.findAll(specification, pageable);
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#getUserSimulationQueries(java.lang.Long, pl.edu.sybeto.cocos.services.api.utils.filter.QueryFilter, org.springframework.data.domain.Pageable)
     */
    @Override
    public Page<? extends CocosUserQueryBase> getUserSimulationQueries(Long simulationId, QueryFilter filter, Pageable pageable) {
        CocosSimulation simulation = simulationRepository.findOne(simulationId);
        CocosUser user = userService.getCurrentUser();
        // Same chain as the table listing, but the type filter is given both CocosUserQuery and
        // CocosUserQueryBase.
        Specification<CocosUserQueryBase> specification = Specifications.where(QuerySpecifications.type(CocosUserQuery.class, CocosUserQueryBase.class))
                    .and(QuerySpecifications.user(user))
                    .and(QuerySpecifications.simulation(simulation))
                    .and(new QueryFilterSpecification<>(filter));
        return userQueryRepository.findAll(specification, pageable);
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#removeQuery(java.lang.Long)
     */
    @Override
    public CocosQuery removeQuery(Long queryId) {
        CocosQuery query = queryRepository.findOne(queryId);
        validateQueryRights(query);
        // A soft delete: the row stays with status DELETED, and this is allowed from any status,
        // including while executing.
        query.setStatus(CocosQueryStatus.DELETED);
        publishQueueChangeEvent(query);
        return query;
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#removeQueries(java.util.List)
     */
    @Override
    public void removeQueries(List<Long> queryIds) {
        for (Long queryId : queryIds) {
            // Each id is checked and marked in turn, so a failed rights check stops the loop with
            // the earlier queries already marked in this transaction.
            CocosQuery query = queryRepository.findOne(queryId);
            validateQueryRights(query);
            query.setStatus(CocosQueryStatus.DELETED);
            publishQueueChangeEvent(query);
        }
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#getCurrentSessionQueries(java.lang.String, java.lang.Long, pl.edu.sybeto.cocos.services.api.utils.filter.QueryFilter, org.springframework.data.domain.Pageable)
     */
    @Override
    public Page<CocosAnonymousQuery> getCurrentSessionQueries(String sessionId, Long simulationId,
            QueryFilter filter, Pageable pageable) {
        CocosSimulation simulation = simulationRepository.findOne(simulationId);
        // Paged anonymous listing for one session and simulation, narrowed further by the caller's
        // filter.
        Specification<CocosAnonymousQuery> specification = Specifications.where(QuerySpecifications.type(CocosAnonymousQuery.class))
                    .and(QuerySpecifications.session(sessionId))
                    .and(new QueryFilterSpecification<>(filter))
                    .and(QuerySpecifications.simulation(simulation));
        return anonymousQueryRepository.findAll(specification, pageable);
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#getCurrentSessionQueries(java.lang.String)
     */
    @Override
    public List<CocosAnonymousQuery> getCurrentSessionQueries(String sessionId) {
        // Non-deleted anonymous queries of the session across all simulations, newest id first.
        Specification<CocosAnonymousQuery> specification = Specifications.where(QuerySpecifications.type(CocosAnonymousQuery.class))
                .and(QuerySpecifications.session(sessionId))
                .and(new QueryFilterSpecification<>(new QueryFilter().setStatus(new HashSet<>(Arrays.asList(CocosQueryStatus.NOT_DELETED_QUERY_STATUSES)))));
        return anonymousQueryRepository.findAll(specification, new Sort(Sort.Direction.DESC, "id"));
    }

    @Override
    public List<CocosAnonymousQuery> getCurrentSessionQueries(String sessionId, Long simulationId) {
        CocosSimulation simulation = simulationRepository.findOne(simulationId);
        // Same as above but limited to one simulation; createQuery uses it to count against the
        // anonymous limit.
        Specification<CocosAnonymousQuery> specification = Specifications.where(QuerySpecifications.type(CocosAnonymousQuery.class))
                    .and(QuerySpecifications.session(sessionId))
                    .and(new QueryFilterSpecification<>(new QueryFilter().setStatus(new HashSet<>(Arrays.asList(CocosQueryStatus.NOT_DELETED_QUERY_STATUSES)))))
                    .and(QuerySpecifications.simulation(simulation));
        return anonymousQueryRepository.findAll(specification, new Sort(Sort.Direction.DESC, "id"));
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#createQuery(java.lang.Long, java.lang.String, java.lang.String, java.lang.String, boolean)
     */
    @Override
    public CocosUserCreateTableQuery createQuery(Long simulationId, String query, String tableName, String description,
                boolean userNotification) {
        CocosSimulation simulation = simulationRepository.findOne(simulationId);
        // No anonymous path here: the exception from getCurrentUser reaches the caller unchanged.
        CocosUser currentUser = userService.getCurrentUser();
        int tableLimit = fetchTableLimit(simulation);
        // Counts this user's non-deleted table queries in this simulation; with a limit of 5 and 5
        // existing, the next request throws before anything is built.
        long tableCount = userTableQueryRepository.countBySimulationAndUserAndStatusIn(simulation, currentUser,
                Arrays.asList(CocosQueryStatus.NOT_DELETED_QUERY_STATUSES));

        if (tableCount >= tableLimit) {
            throw new CocosTableLimitException(tableLimit);
        }

        CocosUserCreateTableQuery createTableQuery = new CocosUserCreateTableQuery();
        createTableQuery.setQuery(query);
        createTableQuery.setSimulation(simulation);
        createTableQuery.setUser(currentUser);
        createTableQuery.setDescription(description);
        createTableQuery.setTableName(tableName);
        createTableQuery.setUserNotification(userNotification);
        // The executor id is resolved once all fields are set, as in the other createQuery.
        String executorId = mapping.getExecutorId(createTableQuery);
        createTableQuery.setExecutorId(executorId);
        validateQuery(createTableQuery);
        CocosUserCreateTableQuery tableQuery = userTableQueryRepository.save(createTableQuery);
        publishQueueChangeEvent(tableQuery);

        return tableQuery;
    }

    private int fetchTableLimit(CocosSimulation simulation) {
        ConfigurationDescriptor descriptor = new ConfigurationDescriptor(tableLimitKey).setPrimary(simulation.getBusinessId());
        return configurationService.fetchConfiguration(descriptor, Integer.class);
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#getRunningQueries()
     */
    @Override
    public List<CocosQuery> getRunningQueries() {
        // Only EXECUTING counts as running, so STARTING and ABORTING queries are not returned.
        return queryRepository.findByStatusIn(CocosQueryStatus.EXECUTING);
    }

    /* (non-Javadoc)
     * @see pl.edu.sybeto.cocos.services.api.CocosQueryService#fetchAll(pl.edu.sybeto.cocos.services.api.utils.filter.QueryFilter, org.springframework.data.domain.Pageable, pl.edu.sybeto.cocos.services.api.model.query.CocosQueryType)
     */
    @Override
    public Page<? extends CocosQuery> fetchAll(QueryFilter filter, Pageable pageable, CocosQueryType queryType) {
        // No user or session restriction is applied; the query type only picks the repository, and
        // any type not listed goes to the general query repository.
        switch (queryType) {
        case ANON:
            return anonymousQueryRepository.findAll(new QueryFilterSpecification<>(filter), pageable);
        case USER:
            return userQueryRepository.findAll(new QueryFilterSpecification<>(filter), pageable);
        case TABLE:
            return userTableQueryRepository.findAll(new QueryFilterSpecification<>(filter), pageable);
        case FILE:
            return userFileQueryRepository.findAll(new QueryFilterSpecification<>(filter), pageable);
        default:
            return queryRepository.findAll(new QueryFilterSpecification<>(filter), pageable);
        }
    }
}
