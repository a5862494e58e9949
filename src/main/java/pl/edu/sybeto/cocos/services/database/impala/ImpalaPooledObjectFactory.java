/*
 * Creates, checks and discards Impala clients for a commons-pool object pool. A new client wraps a
 * socket that is not yet open. Activation opens the transport whenever validation fails, which
 * always happens for a fresh client, so the connection is made on first borrow. Validation treats
 * a client as healthy only if its transport is open and a short query runs and returns one fetched
 * row, and destruction closes the transport.
 */
package pl.edu.sybeto.cocos.services.database.impala;

import com.cloudera.beeswax.api.BeeswaxService;
import com.cloudera.beeswax.api.Query;
import com.cloudera.beeswax.api.QueryHandle;

import java.io.Closeable;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;

public class ImpalaPooledObjectFactory implements PooledObjectFactory<BeeswaxService.Client> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImpalaPooledObjectFactory.class);

    @Autowired
    private ApplicationContext context;

    private String impalaHost;

    private Integer impalaPort;

    private Integer impalaSocketTimeout;

    @Value("${cocos.impala.user}")
    private String impalaUser;

    @Value("${cocos.impala.validationQuery:SELECT 1}")
    private String validationQuery;

    @Override
    public PooledObject<BeeswaxService.Client> makeObject() throws Exception {
        // The socket is only configured here, not opened, and the host, port and timeout come from
        // setters that must be called first.
        TSocket socket = new TSocket(impalaHost, impalaPort, impalaSocketTimeout);
        TBinaryProtocol protocol = new TBinaryProtocol(socket);
        // Looked up from the context so that each call yields a new prototype-scoped client bound
        // to this protocol.
        BeeswaxService.Client client = context.getBean(ImpalaClient.class, protocol);
        return new DefaultPooledObject<>(client);
    }

    @Override
    public void destroyObject(PooledObject<BeeswaxService.Client> pooledObject) throws Exception {
        // The single-protocol client uses one transport for input and output, so closing it ends
        // the whole connection.
        pooledObject.getObject().getInputProtocol().getTransport().close();
    }

    @Override
    public boolean validateObject(PooledObject<BeeswaxService.Client> pooledObject) {
        BeeswaxService.Client client = pooledObject.getObject();
        // A closed transport fails validation at once, without a round trip to the server.
        boolean result = client.getOutputProtocol().getTransport().isOpen();
        if (result) {
            QueryHandle handle = null;
            // runs the validation query; the handle is closed afterwards
            try (CloseableHandle closeableHandle = new CloseableHandle(client)) {
                LOGGER.debug("Veryfying client " + client);
                // Runs as the configured user, and with no property set the query is SELECT 1.
                // Only a TException marks the client invalid, while other runtime errors propagate
                // to the pool.
                handle = client.query(new Query(validationQuery, null, impalaUser));
                closeableHandle.setHandle(handle);
                client.fetch(handle, false, 1);
            } catch (TException ex) {
                LOGGER.info("Client verification unsuccessful " + client, ex);
                result = false;
            }
        }
        return result;
    }

    @Override
    public void activateObject(PooledObject<BeeswaxService.Client> pooledObject) throws Exception {
        // Validation doubles as the open check, so activating an already open client costs one
        // query round trip.
        if (!validateObject(pooledObject)) {
            pooledObject.getObject().getInputProtocol().getTransport().open();
        }
        LOGGER.trace("ACTIVATING OBJECT: " + pooledObject.getObject());
    }

    @Override
    public void passivateObject(PooledObject<BeeswaxService.Client> pooledObject) throws Exception {
        LOGGER.trace("RELEASING OBJECT: " + pooledObject.getObject());
    }

    public void setImpalaHost(String impalaHost) {
        this.impalaHost = impalaHost;
    }

    public void setImpalaPort(Integer impalaPort) {
        this.impalaPort = impalaPort;
    }

    public void setImpalaSocketTimeout(Integer impalaSocketTimeout) {
        this.impalaSocketTimeout = impalaSocketTimeout;
    }

    /**
     * Lets try-with-resources close a query handle that may not exist yet. If query() fails before
     * setHandle, close does nothing, and a close error is logged rather than thrown.
     */
    private static class CloseableHandle implements Closeable {
        private QueryHandle handle;
        private final BeeswaxService.Client client;

        public CloseableHandle(BeeswaxService.Client client) {
            this.client = client;
        }

        private void setHandle(QueryHandle handle) {
            this.handle = handle;
        }

        @Override
        public void close() {
            if (handle == null) return;
            try {
                client.close(handle);
            } catch (TException e) {
                LOGGER.warn("Error while closing handle", e);
            }
        }
    }
}
