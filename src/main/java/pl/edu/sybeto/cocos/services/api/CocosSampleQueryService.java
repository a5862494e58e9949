/*
 * Example queries of a simulation.
 */
package pl.edu.sybeto.cocos.services.api;

import java.util.List;

import pl.edu.sybeto.cocos.services.api.model.CocosSampleQuery;

/**
 * Sample queries are looked up by the simulation's String business id, not its Long id.
 */
public interface CocosSampleQueryService {

    List<CocosSampleQuery> fetchSampleQueries(String simulationBusinessId);
}
