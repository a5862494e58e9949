/*
 * Creates a streaming query for the current user: the simulation is loaded, the executor chosen,
 * the notification flag defaulted, the query validated, a stream handle registered and stored on
 * it, then the query is saved and a queue change event published.
 */
package pl.edu.sybeto.cocos.services.query;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosUserStreamingQueryService;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserStreamingQuery;
import pl.edu.sybeto.cocos.services.api.streaming.StreamRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosSimulationRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosUserQueryRepository;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorQueryMapping;

@Component
@Transactional
public class CocosUserStreamingQueryServiceImpl extends CocosQueryServiceBase implements CocosUserStreamingQueryService {

	@Autowired
	private CocosSimulationRepository simulationRepository;

	@Autowired
	private CocosUserQueryRepository queryRepository;

	@Autowired
	private CocosExecutorQueryMapping mapping;

	@Autowired
	private StreamRepository streamRepository;

	@Override
	public CocosUserStreamingQuery createQuery(Long simulationId, String query, Boolean sendNotification) throws IOException {
		CocosSimulation simulation = simulationRepository.findOne(simulationId);
		CocosUserStreamingQuery streamingQuery = new CocosUserStreamingQuery();
		streamingQuery.setQuery(query);
		streamingQuery.setSimulation(simulation);
		streamingQuery.setUser(userService.getCurrentUser());
		streamingQuery.setExecutorId(mapping.getExecutorId(streamingQuery));
		// A null sendNotification is treated as false, so the stored flag is never null.
		streamingQuery.setUserNotification(sendNotification != null ? sendNotification : false);
		validateQuery(streamingQuery);
		// The stream is registered after validation and before the save, so the persisted query
		// already carries its handle.
		String streamHandle = streamRepository.registerStream();
		streamingQuery.setStreamHandle(streamHandle);
		queryRepository.save(streamingQuery);
		publishQueueChangeEvent(streamingQuery);
		return streamingQuery;
	}

}
