/*
 * Test of the Impala stand-in written for this project: a Beeswax client pages through a SELECT
 * with LIMIT and OFFSET and reads the column types in Impala's names.
 */
package pl.edu.sybeto.cocos.stubs.impala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cloudera.beeswax.api.BeeswaxService;
import com.cloudera.beeswax.api.Query;
import com.cloudera.beeswax.api.QueryHandle;
import com.cloudera.beeswax.api.QueryState;
import com.cloudera.beeswax.api.Results;

import java.util.stream.Collectors;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.junit.Test;

public class ImpalaStandInTest {

    @Test
    public void pagesThroughSelectWithLimitAndOffset() throws Exception {
        ImpalaStandIn impala = new ImpalaStandIn();
        TSocket socket = new TSocket("localhost", impala.start(0), 5000);
        try {
            socket.open();
            BeeswaxService.Client client = new BeeswaxService.Client(new TBinaryProtocol(socket));
            client.close(client.query(new Query("USE millimil;", null, "impala")));
            QueryHandle handle = client.query(new Query("SELECT galaxyid, `stellarMass`, galtype, central FROM galaxies"
                    + " ORDER BY galaxyid LIMIT 5 OFFSET 10;", null, "impala"));
            assertEquals(QueryState.FINISHED, client.get_state(handle));
            assertEquals("galaxyid bigint,stellarmass double,galtype smallint,central boolean",
                    client.get_results_metadata(handle).getSchema().getFieldSchemas().stream()
                            .map(f -> f.getName() + " " + f.getType()).collect(Collectors.joining(",")));
            Results first = client.fetch(handle, false, 3);
            assertEquals(3, first.getDataSize());
            assertTrue(first.isHas_more());
            assertTrue(first.getData().get(0).startsWith("11\t"));
            Results rest = client.fetch(handle, false, 3);
            assertEquals(2, rest.getDataSize());
            assertEquals(3, rest.getStart_row());
            assertEquals("15", rest.getData().get(1).split("\t")[0]);
            assertFalse(rest.isHas_more());
            client.close(handle);
        } finally {
            socket.close();
            impala.stop();
        }
    }
}
