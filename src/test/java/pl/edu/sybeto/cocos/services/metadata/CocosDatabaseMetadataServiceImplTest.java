/*
 * Job 5: a table query runs CTAS on the stand-in; the user table is registered from DESCRIBE,
 * listed, sampled, read through the user-database placeholder, and dropped when the query is
 * removed; the table count limit refuses one table too many.
 */
package pl.edu.sybeto.cocos.services.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.CocosDatabaseMetadataService;
import pl.edu.sybeto.cocos.services.api.CocosQueryExecutionService;
import pl.edu.sybeto.cocos.services.api.CocosQueryService;
import pl.edu.sybeto.cocos.services.api.CocosSimulationService;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosException;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosTableLimitException;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosTableNotFoundException;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosUserTable;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.configuration.CocosConfigurationServiceImpl;
import pl.edu.sybeto.cocos.services.database.impala.ImpalaDatabaseClient;

public class CocosDatabaseMetadataServiceImplTest extends CocosServicesTestBase {

    @Autowired
    private CocosQueryService queryService;

    @Autowired
    private CocosQueryExecutionService executionService;

    @Autowired
    private CocosDatabaseMetadataService metadataService;

    @Autowired
    private CocosSimulationService simulationService;

    @Autowired
    private CocosConfigurationServiceImpl configurationService;

    @Autowired
    private ImpalaDatabaseClient impala;

    private CocosQuery awaitEnd(Long id) throws InterruptedException {
        await("query " + id + " to end", () -> queryService.fetchQuery(id).getStatus() == CocosQueryStatus.EXECUTED
                || queryService.fetchQuery(id).getStatus() == CocosQueryStatus.ABORTED);
        return queryService.fetchQuery(id);
    }

    @Test
    public void userTableFromQueryListedSampledAndDropped() throws Exception {
        CocosUser user = login("q2-tables@uni.edu", CocosRole.ROLE_USER);
        CocosSimulation simulation = simulationService.getSimulations().stream()
                .filter(s -> "millimil".equals(s.getBusinessId())).findFirst().get();
        Long tableQueryId = queryService.createQuery(simulation.getId(),
                "SELECT haloid, np, mvir FROM halos WHERE np > 900", "heavy", "heavy halos", false).getId();
        assertEquals(CocosQueryStatus.EXECUTED, awaitEnd(tableQueryId).getStatus());

        assertEquals("[heavy]", metadataService.getUserTables(simulation).stream().map(CocosUserTable::getName)
                .collect(Collectors.toList()).toString());
        CocosUserTable table = metadataService.getUserTableByName("heavy");
        assertEquals("[haloid BIGINT, mvir DOUBLE, np INT]", table.getColumns().stream()
                .map(c -> c.getName() + " " + c.getColumnType()).collect(Collectors.toList()).toString());
        String count = impala.executeImmediately("SELECT count(*) FROM millimil.halos WHERE np > 900").getRows().get(0).get(0);
        assertEquals(Math.min(10, Integer.parseInt(count)), metadataService.getSampleData("heavy").getRows().size());

        // the user-database placeholder names the user's own database
        CocosQuery read = queryService.fetchQuery(queryService.createQuery(simulation.getId(),
                "SELECT count(*) FROM userdb.heavy", null, false).getId());
        assertEquals(CocosQueryStatus.EXECUTED, awaitEnd(read.getId()).getStatus());
        assertEquals(count, executionService.getResultRows(executionService.getExecution(read), new PageRequest(0, 10))
                .getContent().get(0).getValues().get(0));

        // with a limit of one table, a second one is refused
        login("q2-tables-admin@uni.edu", CocosRole.ROLE_ADMIN);
        CocosConfiguration<Integer> limit = new CocosConfiguration<>();
        limit.setName("query.table.count.limit");
        limit.setPrimary("millimil");
        limit.setConfiguration(1);
        limit = (CocosConfiguration<Integer>) configurationService.save(limit);
        try {
            login("q2-tables@uni.edu");
            queryService.createQuery(simulation.getId(), "SELECT haloid FROM halos", "second", null, false);
            fail("a second table passed the limit");
        } catch (CocosTableLimitException e) {
            // expected
        } finally {
            login("q2-tables-admin@uni.edu");
            configurationService.remove(limit.getId());
        }

        login("q2-tables@uni.edu");
        queryService.removeQuery(tableQueryId);
        await("table dropped", () -> metadataService.getUserTables(simulation).isEmpty());
        try {
            metadataService.getUserTableByName("heavy");
            fail("removed table still registered");
        } catch (CocosTableNotFoundException e) {
            // expected
        }
        try {
            impala.executeImmediately("SELECT * FROM millimil_" + user.getId() + ".heavy");
            fail("removed table still on the stand-in");
        } catch (CocosException e) {
            // expected
        }
    }
}
