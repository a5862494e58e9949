/*
 * The SQL rules as the Spring context's query processor applies them: a single SELECT
 * only, LIMIT added or capped, OFFSET for resumed files, ORDER BY making a file resumable, the
 * user-database placeholder, aggregable tables and partition columns in validation.
 */
package pl.edu.sybeto.cocos.services.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.CocosQueryProcessorService;
import pl.edu.sybeto.cocos.services.api.CocosSimulationService;
import pl.edu.sybeto.cocos.services.api.exceptions.SqlProcessingException;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.query.CocosAnonymousQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQueryBase;

/**
 * The processor comes from the Spring context and is called directly. Nothing is executed; each
 * assertion compares the rewritten SQL text.
 */
public class SQLQueryProcessorTest extends CocosServicesTestBase {

    @Autowired
    private CocosQueryProcessorService processor;

    @Autowired
    private CocosSimulationService simulationService;

    /**
     * This fills a query with the SQL and the millimil simulation. For user query types it also
     * sets a user with id 42, which reappears in the rewritten database name millimil_42. get()
     * throws if no simulation has the business id millimil.
     */
    private <T extends CocosQuery> T query(T query, String sql) {
        query.setQuery(sql);
        query.setSimulation(simulationService.getSimulations().stream()
                .filter(s -> "millimil".equals(s.getBusinessId())).findFirst().get());
        if (query instanceof CocosUserQueryBase) {
            CocosUser user = new CocosUser();
            user.setId(42L);
            ((CocosUserQueryBase) query).setUser(user);
        }
        return query;
    }

    /**
     * This is a shortcut for an anonymous query that returns the rewritten SQL.
     */
    private String process(String sql) {
        return processor.processQuery(query(new CocosAnonymousQuery(), sql));
    }

    /**
     * The check passes only if SqlProcessingException is thrown. Any other exception propagates
     * and fails the test.
     */
    private void assertRejected(CocosQuery query) {
        try {
            processor.processQuery(query);
            fail("accepted: " + query.getQuery());
        } catch (SqlProcessingException e) {
            // expected
        }
    }

    @Test
    public void onlyOneSelectPasses() {
        // A subquery in the select list, a join and a UNION inside a derived table are all
        // accepted. Only " limit 1000" is inserted, and the trailing semicolon stays after it.
        assertEquals("SELECT h.*, (SELECT max(np) FROM halos) AS m FROM halos h JOIN (SELECT haloid FROM galaxies"
                + " UNION SELECT haloid FROM halos) u ON u.haloid = h.haloid limit 1000;",
                process("SELECT h.*, (SELECT max(np) FROM halos) AS m FROM halos h JOIN (SELECT haloid FROM galaxies"
                        + " UNION SELECT haloid FROM halos) u ON u.haloid = h.haloid;"));
        // These are all rejected: non-SELECT statements, EXPLAIN, two statements, a top-level
        // UNION (unlike the nested one above) and text that does not parse.
        for (String sql : Arrays.asList("DELETE FROM halos", "DROP TABLE halos", "EXPLAIN SELECT * FROM halos", "SELECT 1; SELECT 2",
                "SELECT haloid FROM halos UNION SELECT haloid FROM galaxies", "SELECT FROM WHERE")) {
            assertRejected(query(new CocosAnonymousQuery(), sql));
        }
    }

    @Test
    public void limitAddedOrCapped() {
        // An outer LIMIT above 1000 is lowered to 1000, and the keyword keeps the case it was
        // written in.
        assertEquals("SELECT * FROM halos LIMIT 1000", process("SELECT * FROM halos LIMIT 5000"));
        // A LIMIT under the cap is left exactly as written.
        assertEquals("select * from halos limit 10", process("select * from halos limit 10"));
        // The cap applies to the outer query only. The inner LIMIT 5000 stays, and an outer "limit
        // 1000" is appended.
        assertEquals("SELECT * FROM (SELECT haloid FROM halos LIMIT 5000) t limit 1000",
                process("SELECT * FROM (SELECT haloid FROM halos LIMIT 5000) t"));
    }

    @Test
    public void orderedFileQueryIsResumableFromItsOffset() {
        // For a file query, offset 200 with LIMIT 500 becomes LIMIT 300 OFFSET 200, so the resumed
        // file still ends after 500 rows in total (200 + 300).
        CocosUserFileQuery file = query(new CocosUserFileQuery(), "SELECT haloid FROM halos ORDER BY haloid LIMIT 500");
        file.setOffset(200L);
        assertEquals("SELECT haloid FROM halos ORDER BY haloid LIMIT 300 OFFSET 200", processor.processQuery(file));
        // The top-level ORDER BY is what marks the file as resumable.
        assertTrue(file.isResumable());
        file = query(new CocosUserFileQuery(), "SELECT haloid FROM halos ORDER BY haloid");
        file.setOffset(100L);
        // Without a LIMIT, Integer.MAX_VALUE (2147483647) is inserted so that OFFSET has a LIMIT
        // to follow. File queries are not held to the 1000 cap.
        assertEquals("SELECT haloid FROM halos ORDER BY haloid limit 2147483647 OFFSET 100", processor.processQuery(file));

        // An ORDER BY only inside a derived table does not order the outer result, so this file is
        // not resumable.
        file = query(new CocosUserFileQuery(), "SELECT * FROM (SELECT haloid FROM halos ORDER BY haloid) t");
        processor.processQuery(file);
        assertFalse(file.isResumable());
    }

    @Test
    public void userDatabasePlaceholderOnlyForUsers() {
        // userdb becomes millimil_42: the simulation business id, an underscore, then the user id
        // 42.
        assertEquals("SELECT * FROM millimil_42.mine limit 1000",
                processor.processQuery(query(new CocosUserQuery(), "SELECT * FROM userdb.mine")));
        // An anonymous query has no user, so the userdb placeholder is rejected.
        assertRejected(query(new CocosAnonymousQuery(), "SELECT * FROM userdb.mine"));
        // A user query may not name the simulation database millimil directly.
        assertRejected(query(new CocosUserQuery(), "SELECT * FROM millimil.halos"));
    }

    @Test
    public void aggregableTablePlaceholderNamesTheAggregableDatabase() {
        // The placeholder map is set as a system property in a single-quoted JSON-like form,
        // mapping halos_by_snap to the table halos_snap. It is cleared in finally so that no other
        // test sees the mapping.
        System.setProperty("cocos.query.user.aggregableTablePlaceholders", "{'halos_by_snap':'halos_snap'}");
        try {
            assertEquals("SELECT * FROM aggregable.halos_snap limit 1000", process("SELECT * FROM halos_by_snap"));
        } finally {
            System.clearProperty("cocos.query.user.aggregableTablePlaceholders");
        }
    }

    @Test
    public void partitionColumnsInFunctionsAreReplacedForValidation() {
        // snapnum is replaced by 0 inside max and count, including the qualified form h.snapnum,
        // while max(np) is left alone.
        String sql = "SELECT max(snapnum), count(h.snapnum), max(np) FROM halos h";
        assertEquals("SELECT max(0), count(0), max(np) FROM halos h limit 1000",
                processor.processValidationQuery(query(new CocosAnonymousQuery(), sql)));
        // Normal processing leaves snapnum in place and only appends the limit; the replacement
        // happens only in processValidationQuery.
        assertEquals(sql + " limit 1000", process(sql));
    }
}
