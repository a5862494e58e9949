/*
 * Creates, resumes, lists and reads the current user's file-producing queries, keeping each
 * query's result file in FileStorage under the query id as its name. createQuery fills and
 * validates a new query, saves it and publishes a queue change event. resumeQuery copies an
 * aborted or cancelled resumable query into a new QUEUED one, marks the old one DELETED and
 * renames the stored file to the new id, undoing the rename if the transaction does not commit.
 * Executors report progress through updateOffsetInformation, and a status-change listener deletes
 * the file once a file query becomes DELETED.
 */
package pl.edu.sybeto.cocos.services.query;

import de.schlichtherle.truezip.rof.ReadOnlyFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.domain.Specifications;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import pl.edu.sybeto.cocos.services.api.CocosUserFileQueryService;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosInternalServiceException;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosQueryErrorException;
import pl.edu.sybeto.cocos.services.api.model.CocosFileType;
import pl.edu.sybeto.cocos.services.api.model.CocosQuota;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQueryBase;
import pl.edu.sybeto.cocos.services.api.model.query.events.CocosSimulationQueryStatusChangeEvent;
import pl.edu.sybeto.cocos.services.api.utils.HibernateProxyUtil;
import pl.edu.sybeto.cocos.services.api.utils.filter.QueryFilter;
import pl.edu.sybeto.cocos.services.database.repositories.CocosUserFileQueryRepository;
import pl.edu.sybeto.cocos.services.database.specification.QueryFilterSpecification;
import pl.edu.sybeto.cocos.services.database.specification.QuerySpecifications;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorQueryMapping;
import pl.edu.sybeto.cocos.services.query.storage.FileStorage;

@Component
@Transactional
public class CocosUserFileQueryServiceImpl extends CocosQueryServiceBase implements CocosUserFileQueryService {

	private static final String ZIP_FIlE_EXTENSION = ".zip";

	private static final Logger LOGGER = LoggerFactory.getLogger(CocosUserFileQueryServiceImpl.class);

	@Autowired
	private FileStorage storage;

	@Autowired
	private CocosExecutorQueryMapping mapping;

	@Autowired
	private CocosUserFileQueryRepository cocosUserFileQueryRepository;

	@Override
	public CocosUserFileQuery createQuery(Long simulationId, String query, String fileName, CocosFileType fileType,
			String description, boolean userNotification) {
		CocosSimulation simulation = simulationRepository.findOne(simulationId);
		// The suffix check is case-sensitive, so "out" becomes "out.zip" and "out.ZIP" becomes
		// "out.ZIP.zip"; a null fileName throws NullPointerException here.
		if (!fileName.endsWith(ZIP_FIlE_EXTENSION)) {
			fileName += ZIP_FIlE_EXTENSION;
		}
		CocosUserFileQuery userFileQuery = new CocosUserFileQuery();
		userFileQuery.setQuery(query);
		userFileQuery.setSimulation(simulation);
		userFileQuery.setUser(userService.getCurrentUser());
		userFileQuery.setDescription(description);
		userFileQuery.setFileName(fileName);
		userFileQuery.setFileType(fileType);
		// The executor id is resolved only after text, simulation, user and file details are set,
		// so the mapping receives a fully described query.
		userFileQuery.setExecutorId(mapping.getExecutorId(userFileQuery));
		userFileQuery.setUserNotification(userNotification);
		// Validation runs before the save and the event, so neither happens for a query that fails
		// it with an exception.
		validateQuery(userFileQuery);
		userFileQuery = cocosUserFileQueryRepository.save(userFileQuery);
		// Published after save so the event carries the persisted entity with its generated id.
		publishQueueChangeEvent(userFileQuery);
		return userFileQuery;
	}

	@Override
	public CocosQuota getQuota() {
		return getQuota(userService.getCurrentUser());
	}

	@Override
	public CocosQuota getQuota(CocosUser user) {
		// The checked IOException from storage is wrapped in the unchecked
		// CocosInternalServiceException, so callers need no throws clause.
		try {
			return storage.getQuota(user);
		} catch (IOException e) {
			throw new CocosInternalServiceException(e);
		}
	}

	@Override
	public CocosUserFileQuery resumeQuery(final CocosUserFileQuery resumedQuery) {
		// The query is reloaded by id rather than trusting the passed object, so status and
		// resumable flag come from the database.
		final CocosUserFileQuery query = getQuery(resumedQuery.getId());
		if (!query.isResumable()) {
			throw new CocosQueryErrorException("Query is not resumable. Only queries with order clause can be resumed");
		}
		// Only ABORTED or CANCELLED pass; a query that is still EXECUTING, for example, is
		// rejected.
		if (CocosQueryStatus.ABORTED != query.getStatus() && CocosQueryStatus.CANCELLED != query.getStatus()) {
			throw new CocosQueryErrorException("Query has to be in aborted or cancelled state in order to resume it");
		}

		// A new row is created instead of reusing the old one; the offset is copied so work starts
		// from the saved position, while add date and QUEUED status are fresh.
		final CocosUserFileQuery newQuery = new CocosUserFileQuery();
		newQuery.setAbortInitiator(query.getAbortInitiator());
		newQuery.setDescription(query.getDescription());
		newQuery.setFileName(query.getFileName());
		newQuery.setFileType(query.getFileType());
		newQuery.setOffset(query.getOffset());
		newQuery.setQuery(query.getQuery());
		newQuery.setQueryAddDate(new Date());
		newQuery.setResumable(query.isResumable());
		newQuery.setSimulation(query.getSimulation());
		newQuery.setStatus(CocosQueryStatus.QUEUED);
		newQuery.setUser(query.getUser());
		newQuery.setExecutorId(query.getExecutorId());
		newQuery.setUserNotification(query.isUserNotification());
		// Flushed at once so the generated id exists before it is used as the new file name.
		final CocosUserFileQuery persistedNewQuery = cocosUserFileQueryRepository.saveAndFlush(newQuery);

		query.setStatus(CocosQueryStatus.DELETED);
		cocosUserFileQueryRepository.saveAndFlush(query);
		try {
			// The stored file follows the query id, e.g. "41" is renamed to "57", so the resumed
			// query inherits the partial output.
			storage.renameFile(query.getUser(), query.getId().toString(), persistedNewQuery.getId().toString());
		} catch (IOException e) {
			throw new CocosQueryErrorException("Couldn't rename file", e);
		}
		// The rename is outside the database transaction, so this hook renames "57" back to "41"
		// on any completion other than commit; an IOException there is rethrown from
		// afterCompletion.
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
			@Override
			public void afterCompletion(int status) {
				if (status != TransactionSynchronization.STATUS_COMMITTED) {
					try {
						storage.renameFile(query.getUser(), persistedNewQuery.getId().toString(), query.getId().toString());
					} catch (IOException e) {
						throw new CocosQueryErrorException("Couldn't rename file after rollback", e);
					}
				}
			}
		});
		publishQueueChangeEvent(newQuery);
		return newQuery;
	}

	@Override
	public void updateOffsetInformation(Long queryId, Long offset) {
		CocosUserFileQuery query = getQuery(queryId);
		query.setOffset(offset);
		// The size is read after the offset is set; any storage failure records 0 instead of
		// failing the update.
		long fileSize = getFileSize(query.getUser(), queryId.toString());
		query.setFileSize(fileSize);
		cocosUserFileQueryRepository.saveAndFlush(query);
	}

	private CocosUserFileQuery getQuery(Long queryId) {
		CocosUserQueryBase query = cocosUserFileQueryRepository.findOne(queryId);
		// Unwrapping the Hibernate proxy lets instanceof test the real entity class; any other
		// query type raises NotImplementedException.
		query = (CocosUserQueryBase) HibernateProxyUtil.initializeAndUnproxy(query);
		if (query instanceof CocosUserFileQuery) {
			return (CocosUserFileQuery) query;
		} else {
			throw new NotImplementedException("CocosUserFileQuery required");
		}
	}

	@Override
	public Page<CocosUserFileQuery> getFiles(CocosSimulation simulation, QueryFilter filter, Pageable pageable) {
		CocosUser user = userService.getCurrentUser();
		// Results are limited to file queries of the current user in the given simulation, further
		// narrowed by the caller's filter, then paged.
		Specification<CocosUserFileQuery> specification = Specifications
				.where(QuerySpecifications.type(CocosUserFileQuery.class))
				.and(QuerySpecifications.user(user))
				.and(QuerySpecifications.simulation(simulation))
				.and(new QueryFilterSpecification<CocosUserQueryBase>(filter));
		return cocosUserFileQueryRepository.findAll(specification, pageable);
	}

	private long getFileSize(CocosUser user, String file) {
		try {
			return storage.getFileSize(user, file);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The SpEL condition makes the listener fire only for file queries whose new status is
	 * DELETED; all other status changes are ignored.
	 */
	@EventListener(condition = "#this.event.source instanceof T(pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery) and "
            + "#this.event.source.status == T(pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus).DELETED")
	public void onQueryDeletedEvent(CocosSimulationQueryStatusChangeEvent event) {
		CocosUserFileQuery query = (CocosUserFileQuery) event.getSource();
		try {
			storage.deleteFile(query.getUser(), query.getId().toString());
		} catch (IOException e) {
			// A failed delete is only logged, so the event publisher sees no exception.
			LOGGER.info("Error while deleting file for query: " + query.getId(), e);
		}
	}

    @Override
    public InputStream readUserFile(Long queryId) throws IOException {
        CocosUser user = userService.getCurrentUser();
          // The file is looked up by the current user and the query id as its name; the caller
          // must close the returned stream.
          return new ReadOnlyFileInputStream(storage.readFile(user, queryId.toString()));
    }

}
