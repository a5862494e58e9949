/*
 * Spring transaction manager that scopes a pooled Impala client to a transaction, with no commit
 * or rollback on the server. Begin binds an ImpalaTransaction to the thread under the client
 * holder's key, and the holder fills in a client on first use. Commit or rollback unbinds it once
 * the status reports completion.
 */
package pl.edu.sybeto.cocos.services.database.impala;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.NestedTransactionNotSupportedException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class ImpalaTransationManager extends AbstractPlatformTransactionManager {

    private static final long serialVersionUID = -2633066961369159347L;

    @Autowired
    private ImpalaClientHolder clientHolder;

    public ImpalaTransationManager() {
        // A failing inner participant does not mark the shared transaction rollback-only.
        setGlobalRollbackOnParticipationFailure(false);
    }

    @Override
    protected Object doGetTransaction() throws TransactionException {
        // Reuses the transaction already bound to this thread, so nested calls see the same
        // object.
        ImpalaTransaction transaction = (ImpalaTransaction) TransactionSynchronizationManager.getResource(clientHolder);

        if (transaction != null) {
            return transaction;
        } else {
            return new ImpalaTransaction();
        }
    }

    @Override
    protected boolean isExistingTransaction(Object transaction) throws TransactionException {
        // Only a transaction that has borrowed a client counts as existing. A bound but still
        // empty one counts as new, which is why doBegin may receive an object that is already
        // bound.
        return ((ImpalaTransaction) transaction).getClient() != null;
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) throws TransactionException {
        Object currentTransaction = TransactionSynchronizationManager.getResource(clientHolder);
        // Binding the same object twice is skipped, and a different bound object is refused as
        // nesting.
        if (currentTransaction == transaction) {
            return;
        } else if (currentTransaction != null && transaction != currentTransaction){
            throw new NestedTransactionNotSupportedException("Nested transactions are not supported for impala");
        }
        TransactionSynchronizationManager.bindResource(clientHolder, transaction);
    }

    @Override
    protected void doRollback(DefaultTransactionStatus status) throws TransactionException {
        if (status.isCompleted())
            TransactionSynchronizationManager.unbindResource(clientHolder);
    }

    @Override
    protected void doCommit(DefaultTransactionStatus status) throws TransactionException {
        if (status.isCompleted())
            TransactionSynchronizationManager.unbindResource(clientHolder);
    }

    public void setClientHolder(ImpalaClientHolder clientHolder) {
        this.clientHolder = clientHolder;
    }
}
