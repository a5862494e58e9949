/*
 * Describes a configuration name; one entry per name.
 */
package pl.edu.sybeto.cocos.services.api.model.configuration;

import javax.persistence.Column;
import javax.persistence.Entity;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;

/**
 * One row of metadata per configuration name.
 */
@Entity
public class CocosConfigurationMetadata extends CocosBean {

    private static final long serialVersionUID = 1L;

    /**
     * Unique and required, so each name has at most one metadata row. That row travels with
     * CocosConfigurationSaveEvent.
     */
    @Column(unique = true, nullable = false)
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
