/*
 * An example query offered for a simulation; held in the "sampleQueries" configuration.
 */
package pl.edu.sybeto.cocos.services.api.model;

import java.io.Serializable;

public class CocosSampleQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String query;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
