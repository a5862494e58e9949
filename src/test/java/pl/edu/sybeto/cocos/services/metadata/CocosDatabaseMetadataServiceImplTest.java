/*
 * A table query runs CTAS on the stand-in; the user table is registered from DESCRIBE,
 * listed, sampled, read through the user-database placeholder, and dropped when the query is
 * removed; the table count limit refuses one table too many; a name already taken drops nothing.
 */
package pl.edu.sybeto.cocos.services.metadata;

import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

import pl.edu.sybeto.cocos.services.api.CocosDatabaseMetadataService;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosException;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosTableLimitException;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosTableNotFoundException;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosUserTable;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.database.impala.ImpalaDatabaseClient;
import pl.edu.sybeto.cocos.services.query.QueryTestBase;

/**
 * Each test logs in with login(...) and submits queries through the queryService inherited from
 * QueryTestBase, then checks the results in two ways: through the metadata service and directly in
 * Impala, in the user's database named millimil_ followed by the user id.
 */
public class CocosDatabaseMetadataServiceImplTest extends QueryTestBase {

    /**
     * The service under test lists the user tables of a simulation, looks one up by name and
     * returns sample rows for it.
     */
    @Autowired
    private CocosDatabaseMetadataService metadataService;

    /**
     * Impala is queried directly, bypassing the services, to get expected counts and to confirm on
     * the database side whether a table exists.
     */
    @Autowired
    private ImpalaDatabaseClient impala;

    @Test
    public void userTableFromQueryListedSampledAndDropped() throws Exception {
        CocosUser user = login("q2-tables@uni.edu", CocosRole.ROLE_USER);
        // This createQuery overload takes five arguments: the table name "heavy" and the
        // description "heavy halos". The test waits for EXECUTED so that the table exists before
        // any metadata call.
        CocosQuery tableQuery = await(queryService.createQuery(simulationId(), "SELECT haloid, np, mvir FROM halos WHERE np > 900",
                "heavy", "heavy halos", false).getId(), CocosQueryStatus.EXECUTED);
        CocosSimulation simulation = tableQuery.getSimulation();
        // The simulation has exactly one user table, so the list of names renders as "[heavy]".
        assertEquals("[heavy]", metadataService.getUserTables(simulation).stream().map(CocosUserTable::getName)
                .collect(Collectors.toList()).toString());
        // The expected order is haloid, mvir, np, which is not the SELECT order haloid, np, mvir.
        // Each column renders as its name and type separated by a space.
        assertEquals("[haloid BIGINT, mvir DOUBLE, np INT]", metadataService.getUserTableByName("heavy").getColumns()
                .stream().map(c -> c.getName() + " " + c.getColumnType()).collect(Collectors.toList()).toString());
        // The expected row count comes from millimil.halos with the same filter. It is kept as a
        // string so it can also be compared with the text value of a result row below.
        String count = impala.executeImmediately("SELECT count(*) FROM millimil.halos WHERE np > 900").getRows().get(0).get(0);
        // The sample holds at most 10 rows: with 25 matching halos it has 10, and with 7 it has 7.
        assertEquals(Math.min(10, Integer.parseInt(count)), metadataService.getSampleData("heavy").getRows().size());

        // the user-database placeholder names the user's own database
        CocosQuery read = await(queryService.createQuery(simulationId(), "SELECT count(*) FROM userdb.heavy", null, false).getId(),
                CocosQueryStatus.EXECUTED);
        // This one-row page holds the count read through userdb.heavy. It equals the count
        // computed from halos only if the placeholder resolved to the table just created.
        assertEquals(count, executionService.getResultRows(executionService.getExecution(read), new PageRequest(0, 1))
                .getContent().get(0).getValues().get(0));

        // This limits the millimil simulation to one table. The returned id is what unconfigure
        // needs to remove the setting again.
        Long limit = configure("query.table.count.limit", "millimil", null, 1);
        // The finally block removes the limit even if the refusal check fails, so later tests are
        // not bound by it.
        try {
            // "heavy" already counts as one table, so asking for a second table named "second"
            // exceeds the limit of 1.
            refused(CocosTableLimitException.class,
                    () -> queryService.createQuery(simulationId(), "SELECT haloid FROM halos", "second", null, false));
        } finally {
            unconfigure(limit);
        }

        queryService.removeQuery(tableQuery.getId());
        // The drop does not take effect at once, so the test polls until the simulation's table
        // list is empty.
        await("table dropped", () -> metadataService.getUserTables(simulation).isEmpty());
        refused(CocosTableNotFoundException.class, () -> metadataService.getUserTableByName("heavy"));
        // This reads the user's own database directly, to show the table is gone from Impala and
        // not only from the service's records.
        refused(CocosException.class, () -> impala.executeImmediately("SELECT * FROM millimil_" + user.getId() + ".heavy"));
    }

    @Test
    public void tableNamesAreEachUsersOwn() throws Exception {
        // The first user creates a table "gals" holding galaxies 1 to 3.
        login("q2-gals-a@uni.edu", CocosRole.ROLE_USER);
        await(queryService.createQuery(simulationId(), "SELECT galaxyid FROM galaxies WHERE galaxyid <= 3", "gals", null, false)
                .getId(), CocosQueryStatus.EXECUTED);
        // galaxyid <= 3 gives 3 rows, which all fit in a sample of at most 10.
        assertEquals(3, metadataService.getSampleData("gals").getRows().size());

        // A second user reuses the name "gals" without a conflict, because each user's tables live
        // in that user's own database.
        CocosUser other = login("q2-gals-b@uni.edu", CocosRole.ROLE_USER);
        await(queryService.createQuery(simulationId(), "SELECT haloid FROM halos WHERE haloid <= 5", "gals", null, false)
                .getId(), CocosQueryStatus.EXECUTED);
        // The name resolves for the logged-in user, so the sample now has the second user's 5
        // halos, not the first user's 3.
        assertEquals(5, metadataService.getSampleData("gals").getRows().size());

        // a table name the user already has is refused before anything runs, and the table stays
        refused(CocosException.class, () -> queryService.createQuery(simulationId(), "SELECT haloid FROM halos", "gals", null, false));
        // A direct count shows the existing table still holds its 5 rows after the refused
        // request.
        assertEquals("5", impala.executeImmediately("SELECT count(*) FROM millimil_" + other.getId() + ".gals").getRows().get(0).get(0));

        // two queries for one new name, both checked while the threads are busy: the one that
        // runs second is refused by Impala and drops nothing
        String busy = "q2-busy-" + System.nanoTime();
        // Two heavy anonymous queries under a fresh session id occupy the executor threads. The
        // two table queries below therefore wait in the queue and both pass the name check while
        // no table "twice" exists yet.
        queryService.createQuery(simulationId(), heavy(), busy, false);
        queryService.createQuery(simulationId(), heavy(), busy, false);
        Long first = queryService.createQuery(simulationId(), "SELECT haloid FROM halos WHERE haloid <= 4", "twice", null, false).getId();
        Long second = queryService.createQuery(simulationId(), "SELECT haloid FROM halos WHERE haloid <= 4", "twice", null, false).getId();
        // Both queries reach EXECUTED, even though the one that runs second fails to create its
        // table in Impala.
        await(first, CocosQueryStatus.EXECUTED);
        await(second, CocosQueryStatus.EXECUTED);
        // The table holds the 4 rows of one query, not 8 and not zero, so the failing query
        // dropped nothing.
        assertEquals("4", impala.executeImmediately("SELECT count(*) FROM millimil_" + other.getId() + ".twice").getRows().get(0).get(0));
    }
}
