/*
 * Base of executor configurations: the executor's business id and display name. Equal by class
 * and business id, so a reference never equals the configuration it points to.
 */
package pl.edu.sybeto.cocos.services.query.executor.config;

import java.io.Serializable;
import java.util.Objects;

public abstract class CocosExecutorConfigurationBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private String businessId;

    private String name;

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass()
                && Objects.equals(businessId, ((CocosExecutorConfigurationBase) obj).businessId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), businessId);
    }
}
