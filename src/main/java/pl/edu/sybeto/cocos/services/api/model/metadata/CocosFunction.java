/*
 * A function offered by the catalogue.
 */
package pl.edu.sybeto.cocos.services.api.model.metadata;

import javax.persistence.Entity;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;

/**
 * Catalogue function known only by its name; CocosMetadata lists functions next to the catalogue
 * tables.
 */
@Entity
public class CocosFunction extends CocosBean {

    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
