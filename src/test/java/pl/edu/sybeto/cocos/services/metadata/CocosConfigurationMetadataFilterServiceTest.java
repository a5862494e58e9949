/*
 * The catalogue is filtered per simulation by the hide configuration: listed columns are
 * left out, an empty list hides the whole table or function, entries without a simulation apply to
 * all of them.
 */
package pl.edu.sybeto.cocos.services.metadata;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.CocosDatabaseMetadataService;
import pl.edu.sybeto.cocos.services.api.CocosMetadataFilterService;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosFunction;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosTable;
import pl.edu.sybeto.cocos.services.configuration.CocosConfigurationServiceImpl;
import pl.edu.sybeto.cocos.services.simulation.CocosSimulationServiceImpl;

/**
 * Saves hide configuration entries as an admin, compares the filtered catalogue of two
 * simulations, and removes the entries in finally.
 */
public class CocosConfigurationMetadataFilterServiceTest extends CocosServicesTestBase {

    @Autowired
    private CocosMetadataFilterService filterService;

    @Autowired
    private CocosDatabaseMetadataService metadataService;

    @Autowired
    private CocosConfigurationServiceImpl configurationService;

    @Autowired
    private CocosSimulationServiceImpl simulationService;

    /**
     * The configuration name that hide entries are saved under.
     */
    @Value("${cocos.metadata.hide.key}")
    private String hideKey;

    /**
     * Primary is the table or function name and secondary the simulation's business id; with no
     * columns the list is empty, which hides the whole table or function; the id is returned so
     * the entry can be removed.
     */
    private Long hide(String name, String simulation, String... columns) {
        CocosConfiguration<List<String>> configuration = new CocosConfiguration<>();
        configuration.setName(hideKey);
        configuration.setPrimary(name);
        configuration.setSecondary(simulation);
        configuration.setConfiguration(new ArrayList<>(Arrays.asList(columns)));
        return configurationService.save(configuration).getId();
    }

    /** Table name to its column names, as the catalogue shows them for the simulation. */
    private Map<String, String> tables(CocosSimulation simulation) {
        // Maps each table name to its column names joined by commas, in the order the filter
        // returns them; Collectors.toMap would throw on a duplicate table name.
        return filterService.filterTables(metadataService.getMetadata().getTables(), simulation).stream().collect(Collectors.toMap(
                CocosTable::getName, t -> t.getColumns().stream().map(c -> c.getName()).collect(Collectors.joining(","))));
    }

    private boolean hasSqrt(CocosSimulation simulation) {
        // The function list is filtered for the simulation, and only whether sqrt survives is
        // looked at.
        List<CocosFunction> functions = filterService.filterFunctions(metadataService.getMetadata().getFunctions(), simulation);
        return functions.stream().anyMatch(f -> f.getName().equals("sqrt"));
    }

    @Test
    public void catalogueIsFilteredPerSimulation() {
        CocosSimulation millimil = simulationService.getByBusinessId("millimil");
        // Never saved; only its business id is set, which is enough for the filter to match
        // entries against.
        CocosSimulation other = new CocosSimulation();
        other.setBusinessId("u2-other");
        login("u2-meta-admin@uni.edu", CocosRole.ROLE_ADMIN);
        // The entries hide the np column of halos in millimil, hide sqrt entirely in millimil, and
        // hide galaxies entirely in u2-other.
        List<Long> saved = Arrays.asList(hide("halos", "millimil", "np"), hide("sqrt", "millimil"), hide("galaxies", "u2-other"));
        try {
            // The seed hides galaxies.central in every simulation.
            Map<String, String> millimilTables = tables(millimil);
            // The same as the other simulation's halos without np, so the millimil entry removed
            // only that column.
            assertEquals("haloid,mvir,snapnum,x,y,z", millimilTables.get("halos"));
            // No central column, because of the seeded entry that applies to every simulation.
            assertEquals("galaxyid,galtype,haloid,sfr,snapnum,stellarmass,x,y,z", millimilTables.get("galaxies"));
            assertEquals(false, hasSqrt(millimil));

            // With galaxies hidden entirely, halos is the only table left, and it keeps np because
            // that entry is for millimil only.
            assertEquals(Collections.singletonMap("halos", "haloid,mvir,np,snapnum,x,y,z"), tables(other));
            assertEquals(true, hasSqrt(other));
        } finally {
            // Removes the saved entries so they do not filter the catalogue in later tests.
            saved.forEach(configurationService::remove);
        }
    }
}
