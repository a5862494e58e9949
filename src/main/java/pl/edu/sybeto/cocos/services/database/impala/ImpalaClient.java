/*
 * Wraps the Thrift-generated Beeswax client so that explain, state, metadata and fetch calls are
 * trace-logged with the client instance and then passed on unchanged to the generated
 * implementation. Prototype scope means that each container lookup with a protocol argument builds
 * a new client bound to that protocol. This lets a pool hold many independent connections.
 */
package pl.edu.sybeto.cocos.services.database.impala;

import com.cloudera.beeswax.api.BeeswaxException;
import com.cloudera.beeswax.api.BeeswaxService;
import com.cloudera.beeswax.api.Query;
import com.cloudera.beeswax.api.QueryExplanation;
import com.cloudera.beeswax.api.QueryHandle;
import com.cloudera.beeswax.api.QueryNotFoundException;
import com.cloudera.beeswax.api.QueryState;
import com.cloudera.beeswax.api.Results;
import com.cloudera.beeswax.api.ResultsMetadata;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ImpalaClient extends BeeswaxService.Client {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImpalaClient.class);

    /**
     * Uses one protocol for both input and output, so a single transport carries both requests and
     * replies.
     */
    public ImpalaClient(TProtocol prot) {
        super(prot);
    }

    public ImpalaClient(TProtocol iprot, TProtocol oprot) {
        super(iprot, oprot);
    }

    /**
     * Only these four calls are logged, while query, close and the other service calls go straight
     * to the inherited code.
     */
    @Override
    public QueryExplanation explain(Query query) throws BeeswaxException, TException {
        LOGGER.trace("EXECUTING METHOD : explain from client:" + this.toString());
        return super.explain(query);
    }

    @Override
    public QueryState get_state(QueryHandle handle) throws QueryNotFoundException, TException {
        LOGGER.trace("EXECUTING METHOD : get_state from client:" + this.toString());
        return super.get_state(handle);
    }

    @Override   
    public ResultsMetadata get_results_metadata(QueryHandle handle) throws QueryNotFoundException, TException {
        LOGGER.trace("EXECUTING METHOD : get_results_metadata from client:" + this.toString());
        return super.get_results_metadata(handle);
    }

    @Override
    public Results fetch(QueryHandle query_id, boolean start_over, int fetch_size) throws QueryNotFoundException, BeeswaxException, TException {
        LOGGER.trace("EXECUTING METHOD : fetch from client:" + this.toString());
        return super.fetch(query_id, start_over, fetch_size);
    }
}
