/*
 * Queries whose result is streamed as CSV.
 */
package pl.edu.sybeto.cocos.services.api;

import java.io.IOException;

import pl.edu.sybeto.cocos.services.api.model.query.CocosUserStreamingQuery;

public interface CocosUserStreamingQueryService {

    CocosUserStreamingQuery createQuery(Long simulationId, String query, Boolean sendNotification) throws IOException;
}
