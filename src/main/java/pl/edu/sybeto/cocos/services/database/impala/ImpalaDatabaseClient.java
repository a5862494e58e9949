/*
 * Runs SQL on Impala through the client of the current Impala transaction and turns the results
 * into lists of trimmed string columns. A query is submitted to get a handle, and its state is
 * polled until it finishes or fails. Rows are then fetched in pages no larger than the configured
 * fetch size, until the server reports no more or the row limit is reached. Every Thrift failure
 * is rethrown as CocosQueryErrorException. Each call asks the holder for the client again, so only
 * calls inside the same transaction reach the same connection.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.exceptions.CocosQueryErrorException;
import pl.edu.sybeto.cocos.services.query.executor.CocosQueryMetadataMapper;

public class ImpalaDatabaseClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImpalaDatabaseClient.class);

    /**
     * Milliseconds slept between two state checks.
     */
    private static final Integer QUERY_STATE_POLLING_INTERVAL = 100;

    @Value("${cocos.impala.user}")
    private String hadoopUser;

    @Value("${cocos.impala.fetchSize}")
    private Integer fetchSize;

    @Autowired
    private ImpalaClientHolder clientHolder;

    @Autowired
    protected CocosQueryMetadataMapper metadataMapper;

    /**
     * Returns null when no Impala transaction is bound, and only executeImmediately and
     * cancelQuery open one themselves.
     */
    private BeeswaxService.Iface getClient() {
        try {
            return clientHolder.getClient();
        } catch (Exception e) {
            throw new CocosQueryErrorException("Couldn't obtain impala client", e);
        }
    }

    /**
     * Returns the handle without waiting for the query to finish and without closing it.
     */
    public QueryHandle executeQuery(String userQuery) {
        BeeswaxService.Iface client = getClient();
        Query query = new Query(userQuery, null, hadoopUser);
        try {
            return client.query(query);
        } catch (TException e) {
            throw new CocosQueryErrorException("Couldn't execute query", e);
        }
    }

    @Transactional(transactionManager = "impalaTransactionManager", propagation = Propagation.REQUIRED)
    public ImpalaExecutionResult executeImmediately(String userQuery) {
        Query query = new Query(userQuery, null, hadoopUser);
        BeeswaxService.Iface client = getClient();
        QueryHandle handle = null;
        try {
            ImpalaExecutionResult result = new ImpalaExecutionResult();
            handle = client.query(query);
            ResultsMetadata metadata = getMetadata(handle);
            result.setColumns(metadataMapper.mapMetadata(metadata).getValues());
            result.setRows(getData(handle));
            return result;
        } catch (TException e) {
            throw new CocosQueryErrorException("Couldn't execute query", e);
        } finally {
            closeQueryQuietly(handle);
        }
    }

    public QueryExplanation executeExplain(String userQuery) {
        BeeswaxService.Iface client = getClient();
        Query query = new Query(userQuery, null, hadoopUser);
        try {
            return client.explain(query);
        } catch (TException e) {
            throw new CocosQueryErrorException("Couldn't execute query", e);
        }
    }

    @Transactional(transactionManager = "impalaTransactionManager")
    public void cancelQuery(QueryHandle handle) {
        try {
            getClient().close(handle);
        } catch (TException e) {
            throw new CocosQueryErrorException("Couldn't cancel query", e);
        }
    }

    public ResultsMetadata getMetadata(QueryHandle handle) {
        try {
            return getClient().get_results_metadata(handle);
        } catch (TException e) {
            throw new CocosQueryErrorException("Couldn't fetch results metadata", e);
        }
    }

    public List<List<String>> getData(QueryHandle handle) {
        // Integer.MAX_VALUE acts as no limit.
        return getData(handle, Integer.MAX_VALUE);
    }

    public List<List<String>> getData(QueryHandle handle, Integer rowLimit) {
        List<List<String>> data = new ArrayList<>();
        processResults(handle, r -> data.add(r), rowLimit);
        return data;
    }

    /**
     * Blocks until the query reaches FINISHED or EXCEPTION, then fetches pages until has_more is
     * false or maxResults reaches zero. With maxResults 250 and a fetch size of 100, the requests
     * are 100, 100 and then 50, and the loop ends at 0. A page shorter than requested leaves the
     * rest for the next request, and a maxResults of zero or less fetches nothing.
     */
    public void processResults(QueryHandle handle, Consumer<List<String>> rowConsumer, int maxResults) {
        try {
            waitForExecutedStatus(handle);
            boolean hasMore = true;
            while (hasMore && maxResults > 0) {
                Results results = fetchResults(handle, maxResults);
                // each row comes as a single tab-separated line
                for (String rowData : results.getData()) {
                    // A negative limit keeps trailing empty strings, so a row that ends in empty
                    // columns keeps one entry per column.
                    List<String> columns = Arrays.stream(rowData.split("\t", -1)).sequential().map(StringUtils::trim).collect(Collectors.toList());
                    rowConsumer.accept(columns);
                }
                hasMore = results.has_more;
                maxResults = maxResults - results.getDataSize();
                LOGGER.trace("FETCHED "+results.getDataSize()+ " has_more: "+results.has_more+" next request for "+maxResults);
            }
        } catch (TException e) {
            throw new CocosQueryErrorException("Couldn't fetch query results", e);
        }
    }

    private Results fetchResults(QueryHandle handle, int maxResults) throws QueryNotFoundException, BeeswaxException, TException {
        // Never asks for more than the configured fetch size or the number of rows still allowed.
        int fetchSize = maxResults > this.fetchSize ? this.fetchSize : maxResults;
        LOGGER.trace("FETCHING "+fetchSize);
        return getClient().fetch(handle, false, fetchSize);
    }

    /**
     * Polls with no time limit. An EXCEPTION state ends the wait just as FINISHED does, and an
     * interrupt aborts it with CocosQueryErrorException.
     */
    private void waitForExecutedStatus(QueryHandle handle) throws QueryNotFoundException, TException {
        QueryState state = getClient().get_state(handle);
        while (QueryState.FINISHED != state && QueryState.EXCEPTION != state) {
            try {
                Thread.sleep(QUERY_STATE_POLLING_INTERVAL);
            } catch (InterruptedException e) {
                throw new CocosQueryErrorException(e);
            }
            state = getClient().get_state(handle);
        }
    }

    /**
     * Any error here, including failure to obtain a client, is only logged at debug level.
     */
    public void closeQueryQuietly(QueryHandle handle) {
        try {
            if (handle != null) {
                getClient().close(handle);
            }
        } catch (Exception e) {
            LOGGER.debug("Error while closing query", e);
        }
    }

    public void setHadoopUser(String hadoopUser) {
        this.hadoopUser = hadoopUser;
    }
}
