/*
 * The simulations are listed and looked up by business id.
 */
package pl.edu.sybeto.cocos.services.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.CocosSimulationService;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;

public class CocosSimulationServiceTest extends CocosServicesTestBase {

    @Autowired
    private CocosSimulationService simulationService;

    /**
     * The implementation is injected next to the interface for its getByBusinessId lookup.
     */
    @Autowired
    private CocosSimulationServiceImpl simulationServiceImpl;

    @Test
    public void listAndLookupByBusinessId() {
        CocosSimulation millimil = simulationServiceImpl.getByBusinessId("millimil");
        assertEquals("millimil", millimil.getBusinessId());
        // The simulation found by business id must also be among the listed simulations, matched
        // by id.
        assertTrue(simulationService.getSimulations().stream().anyMatch(s -> s.getId().equals(millimil.getId())));
        // An unknown business id returns null instead of throwing.
        assertNull(simulationServiceImpl.getByBusinessId("u2-no-such-simulation"));
    }
}
