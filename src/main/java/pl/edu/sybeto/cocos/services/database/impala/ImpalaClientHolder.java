/*
 * Hands out a pooled Impala client tied to the current Spring transaction. The transaction object
 * is bound as a resource keyed by this holder. getClient borrows a client lazily on first use, and
 * the synchronization registered at that moment returns the client to the pool just before the
 * transaction completes. As a result, one client serves every call made within that transaction.
 */
package pl.edu.sybeto.cocos.services.database.impala;

import com.cloudera.beeswax.api.BeeswaxService;

import org.apache.commons.pool2.ObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.IllegalTransactionStateException;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.Assert;

public class ImpalaClientHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImpalaClientHolder.class);
    @Autowired
    private ObjectPool<BeeswaxService.Iface> impalaClientPool;

    /**
     * Any pool failure becomes a CannotCreateTransactionException, and registration only follows a
     * successful borrow, so every registered synchronization has a client to return.
     */
    public void newTransaction(ImpalaTransaction transaction) throws TransactionException {
        Assert.notNull(impalaClientPool, "No Pool specified");
        try {
            BeeswaxService.Iface client = this.impalaClientPool.borrowObject();
            transaction.setClient(client);
        } catch (Exception ex) {            
            throw new CannotCreateTransactionException("Cannot borrow client for transaction", ex);
        }
        LOGGER.debug("Registering new client synchronization");
        TransactionSynchronizationManager.registerSynchronization(new ImpalaClientSynchronization(transaction));
    }

    public BeeswaxService.Iface getClient() throws Exception {
        // Returns null when no Impala transaction is bound to the thread, so callers must run
        // inside one.
        ImpalaTransaction transaction = (ImpalaTransaction) TransactionSynchronizationManager.getResource(this);
        if(transaction!= null) {
            if(transaction.getClient() == null){
                newTransaction(transaction);
            }
            return transaction.getClient();
        } else {
            return null;
        }
    }
    
    private class ImpalaClientSynchronization extends TransactionSynchronizationAdapter {

        private final ImpalaTransaction currentTransaction;

        private ImpalaClientSynchronization(ImpalaTransaction currentTransaction) {
            this.currentTransaction = currentTransaction;
        }

        @Override
        public void beforeCompletion() {
            try {
                BeeswaxService.Iface client = currentTransaction.getClient();
                // The client is cleared before it goes back to the pool so the finished
                // transaction no longer holds it, and a release error is rethrown as a transaction
                // state error.
                currentTransaction.setClient(null);
                impalaClientPool.returnObject(client);
            } catch (Exception ex) {
                throw new IllegalTransactionStateException("Pool release error", ex);
            }
        }
    }

}
