/*
 * An executor as shown to users: business id and display name; equal by both.
 */
package pl.edu.sybeto.cocos.services.api.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Both fields are final, so an instance never changes after construction.
 */
public class ExecutorData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String businessId;

    private final String name;

    public ExecutorData(String businessId, String name) {
        this.businessId = businessId;
        this.name = name;
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when businessId and name both match, with two nulls counting as equal. The
        // same id under two different display names gives two distinct entries in a set.
        return obj instanceof ExecutorData && Objects.equals(businessId, ((ExecutorData) obj).businessId)
                && Objects.equals(name, ((ExecutorData) obj).name);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares. Because they are final, the hash never
        // changes while the object sits in a HashMap or HashSet.
        return Objects.hash(businessId, name);
    }
}
