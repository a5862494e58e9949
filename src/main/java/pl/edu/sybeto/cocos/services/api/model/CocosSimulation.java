/*
 * A simulation data set; its business id names its Impala database.
 */
package pl.edu.sybeto.cocos.services.api.model;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity
public class CocosSimulation extends CocosBean {

    private static final long serialVersionUID = 1L;

    @Column(unique = true, nullable = false)
    private String businessId;

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }
}
