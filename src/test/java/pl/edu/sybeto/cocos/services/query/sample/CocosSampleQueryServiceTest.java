/*
 * The sample queries configured for a simulation.
 */
package pl.edu.sybeto.cocos.services.query.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.CocosSampleQueryService;
import pl.edu.sybeto.cocos.services.api.model.CocosSampleQuery;

/**
 * Reads the sample queries configured for the millimil simulation through the running context.
 */
public class CocosSampleQueryServiceTest extends CocosServicesTestBase {

    @Autowired
    private CocosSampleQueryService sampleQueryService;

    @Test
    public void fetchesTheSimulationsSampleQueries() {
        List<CocosSampleQuery> samples = sampleQueryService.fetchSampleQueries("millimil");
        // The test depends on the order in which they come back: the first is named Massive halos,
        // the second is a galaxy query.
        assertEquals(2, samples.size());
        assertEquals("Massive halos", samples.get(0).getName());
        assertTrue(samples.get(1).getQuery().startsWith("SELECT galaxyid"));
        // An unknown simulation gives an empty list, not an error.
        assertTrue(sampleQueryService.fetchSampleQueries("nosuchsimulation").isEmpty());
    }
}
