/*
 * Per-transaction holder for the borrowed Impala client, where a null client means none has been
 * borrowed yet.
 */
package pl.edu.sybeto.cocos.services.database.impala;

import com.cloudera.beeswax.api.BeeswaxService;

public class ImpalaTransaction {
    private BeeswaxService.Iface client;

    public BeeswaxService.Iface getClient() {
        return client;
    }

    public void setClient(BeeswaxService.Iface client) {
        this.client = client;
    }
}
