/*
 * Executors a user may send a simulation's queries to, and an executor's queue.
 */
package pl.edu.sybeto.cocos.services.api;

import java.util.List;

import pl.edu.sybeto.cocos.services.api.model.ExecutorData;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;

public interface CocosQueueService {

    List<ExecutorData> fetchExecutors(String simulationBusinessId);

    List<CocosQuery> fetchQueue(String executorId);
}
